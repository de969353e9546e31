package jalterix.dataService;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.EIObject;

import java.util.ArrayList;

/**
 * An image (block association table) of the snapshot set "bas": a virtual volume in its own set,
 * a snapshot image in a set of snapshots. "active" tells whether it has been taken, "op" the
 * operation running on it (1 creating, 2 deleting, 3 rolling back), "pct" its progress.
 */
public class BAT extends EIObject {
    public void delMe() throws AgentException, EIException {
        device.delete(this);
    }

    public String getBATIdString() {
        return Long.toHexString(uid());
    }

    public long getBATUid() {
        return uid();
    }

    public ArrayList getBelongBASForVirtualSnapshot() {
        ArrayList sets = new ArrayList();
        // Keeps those of its sets whose use is "si".
        for (Object bas : getBelongBASs())
            if (((BAS) bas).isBASForVirtualSnapshot())
                sets.add(bas);
        return sets;
    }

    /** The snapshot sets of this virtual volume. */
    public ArrayList getBelongBASs() {
        // Type 22 records are the snapshot sets; those whose "vv" is this image's uid.
        return having(22, "vv", uid());
    }

    /** The image of the set made for a snapshot container of this volume, or null. */
    public BAT getBelongBATForCreateSAS() {
        for (Object bas : device.dataManager.getEIObjects(22))
            if (((BAS) bas).getVVForCreateSASAttribute().equalsIgnoreCase(getBATIdString()) && ((BAS) bas).getBelongBAT().size() > 0)
                return (BAT) ((BAS) bas).getBelongBAT().get(0);
        return null;
    }

    /** The snapshots of this virtual volume. */
    public ArrayList getBelongBATs() {
        ArrayList bats = new ArrayList();
        for (Object bas : getBelongBASs())
            bats.addAll(((BAS) bas).getBelongBAT());
        return bats;
    }

    public ArrayList getBelongSMSs() {
        // Type 31 records are the volume sets; those on this volume.
        return having(31, "media", uid());
    }

    /**
     * Whether it may be deleted, op 1 as a virtual volume, op 2 as a snapshot image: 1 yes, 2 it
     * is mapped, 6 it is rolling back, 5 a snapshot of it is mapped, 18 it is the source of a pair.
     */
    public int getCodeOfCanDoOp(int op) {
        // The checks run in this order, so a mapped image reports 2 even while it rolls back.
        if (isMapped())
            return 2;
        if (num("op") == 3)
            return 6;
        // Its snapshots and pairs are checked only for op 1, the virtual volume case.
        if (op == 1) {
            for (Object bat : getBelongBATs())
                if (((BAT) bat).isMapped())
                    return 5;
            for (Object sms : getBelongSMSs())
                if (((SMS) sms).getSMP() != null && ((SMS) sms).getSMP().id("src") == ((SMS) sms).uid())
                    return 18;
        }
        return 1;
    }

    public int getOperationCompletionPercentage() {
        // With no operation it reads as done: 100, whatever "pct" holds.
        return isOpInProgress() ? (int) num("pct") : 100;
    }

    public int getOperationStatus() {
        return (int) num("op");
    }

    public Object getOperationStatusMap() {
        // Text for display, e.g. "op 2, 40%".
        return "op " + getOperationStatus() + ", " + getOperationCompletionPercentage() + "%";
    }

    public BAS getOwnBAS() {
        return device.getBASObject(id("bas"));
    }

    /** The owner of its set, the volume its set was made for, or itself as a virtual volume. */
    public BAT getOwnVirtualVol() {
        BAS bas = getOwnBAS();
        // The set's owner comes first, then the volume the set was made for, then the image
        // itself.
        if (bas != null && bas.getOwnVV() != null)
            return bas.getOwnVV();
        if (bas != null && bas.getVVForCreateSASAttribute().length() > 0)
            return device.getBATObject(Long.parseLong(bas.getVVForCreateSASAttribute(), 16));
        return isVirtualVolume() ? this : null;
    }

    public long getSASUid() {
        // Throws NullPointerException when getOwnBAS gives null.
        return getOwnBAS().getSASUid();
    }

    public String getSrcBASForVVAttribute() {
        return str(dataServiceCode.virtualObjAttribute[2]);
    }

    /** 3 while it is being deleted, else 0. */
    public int getStatus() {
        // A delete that has completed reads 0, not 3.
        return !deleted && num("op") == 2 ? 3 : 0;
    }

    public boolean isBATForAsync() {
        return getOwnBAS() != null && (getOwnBAS().isBASForVolPairAsync() || getOwnBAS().isBASForAsyncTakeSI());
    }

    public boolean isCreatingOrDeleting() {
        // Rolling back (op 3) does not count.
        return !deleted && (num("op") == 1 || num("op") == 2);
    }

    public boolean isDeleteComplete() {
        return deleted;
    }

    public boolean isMapped() {
        // Mapped when any host LUN map entry names it in "vol", as type 2 entries do.
        return having(Device.LUNS, "vol", uid()).size() > 0;
    }

    public boolean isOpInProgress() {
        // Any nonzero op counts, rolling back included.
        return num("op") != 0;
    }

    public boolean isVirtualSnapshot() {
        return getOwnBAS() != null && getOwnBAS().isBASForVirtualSnapshot();
    }

    public boolean isVirtualVolume() {
        return getOwnBAS() != null && getOwnBAS().isBASForVirtualVolume();
    }

    /** Whether its set names a virtual volume as its media. */
    public boolean isVirtualVolumeByBASMediaId() {
        // Looks up the set's "media" among the virtual volumes, not this image's own id.
        return getOwnBAS() != null && device.getVirtualVolObject(getOwnBAS().getAffLogicalMediaId()) != null;
    }

    public void setAttribute(String key, String value) throws AgentException, EIException {
        set(key, value);
        // The field changes locally before the write, so it stays changed when put throws.
        device.put(this);
    }
}
