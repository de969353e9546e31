package jalterix.dataService;

import jalterix.AgentException;
import jalterix.EIException;
import jalterix.data.EIObject;
import jalterix.dataService.dataServiceCode.TierValueEntry;

import java.util.ArrayList;

/**
 * A snapshot set (block association set) in the pool or container "sas". "use" tells what it is
 * for: "vv" a virtual volume's own set, "si" the snapshots of the virtual volume "vv", "vvsas"
 * the set made for a snapshot container of a virtual volume (its attribute VVForCreateSAS),
 * "rmsas" the set of a remote one, "pair" and "asyncsi" asynchronous pair and snapshot sets, "ss"
 * a snapshot set of the partition "part" of the logical drive or volume "ld". "media" names a
 * volume it is tied to.
 */
public class BAS extends EIObject {
    /** Its backup schedules. */
    public ArrayList backups = new ArrayList();

    public void delMe() throws AgentException, EIException {
        device.delete(this);
    }

    public long getAffLogicalMediaId() {
        return id("media");
    }

    public String getBASIdString() {
        return Long.toHexString(uid());
    }

    public long getBASUid() {
        return uid();
    }

    public ArrayList getBelongBAT() {
        // Type 23 records are the images; those whose "bas" is this set.
        return having(23, "bas", uid());
    }

    /** 1 once created, 2 once deleted; the controller completes a creation at once. */
    public int getCreateDeletState() {
        return deleted ? 2 : 1;
    }

    public int getCurrentActivatedAndValidBATCnt() {
        // Counts images that are not deleted and whose "active" is 1.
        return active(1).size();
    }

    public int getMaximumNumOfBAT() {
        return (int) num("maxBAT");
    }

    /** Its images not deleted that are active (1) or not (0). */
    ArrayList active(int active) {
        ArrayList bats = new ArrayList();
        for (Object bat : getBelongBAT())
            if (!((BAT) bat).deleted && ((BAT) bat).num("active") == active)
                bats.add(bat);
        return bats;
    }

    public ArrayList getNonActBAT() {
        return active(0);
    }

    public SAS getOwnSAS() {
        // Looks up "sas" among the type 20 records, which hold pools and containers.
        return (SAS) device.find(20, getSASUid());
    }

    public BAT getOwnVV() {
        return device.getBATObject(id("vv"));
    }

    public long getSASUid() {
        return id("sas");
    }

    public ArrayList<TierValueEntry> getTierMaximumOccupiedSpace() {
        // Parsed again on each call; an empty field gives an empty list.
        return dataServiceCode.tiers(str("tierMax"));
    }

    public ArrayList<TierValueEntry> getTierOptimalDistribution() {
        return dataServiceCode.tiers(str("tierOpt"));
    }

    public ArrayList<TierValueEntry> getTierPriority() {
        return dataServiceCode.tiers(str("tierPrio"));
    }

    public String getVVForCreateSASAttribute() {
        // Index 1 is "VVForCreateSAS", the hex id of the virtual volume this container set was
        // made for.
        return str(dataServiceCode.virtualObjAttribute[1]);
    }

    public boolean isBASForAsyncTakeSI() {
        // Each use check compares "use" exactly, so case matters and a set has one use.
        return str("use").equals("asyncsi");
    }

    public boolean isBASForVVCreateSAS() {
        return str("use").equals("vvsas");
    }

    public boolean isBASForVirtualSnapshot() {
        return str("use").equals("si");
    }

    public boolean isBASForVirtualVolume() {
        return str("use").equals("vv");
    }

    public boolean isBASForVolPairAsync() {
        return str("use").equals("pair");
    }

    public boolean isRemoveBASForVVCreaateSAS() {
        return str("use").equals("rmsas");
    }

    public boolean isBATOpInProgress() {
        // True once any image has a nonzero "op", deleted images included.
        for (Object bat : getBelongBAT())
            if (((BAT) bat).isOpInProgress())
                return true;
        return false;
    }

    public void setAttribute(String key, String value) throws AgentException, EIException {
        set(key, value);
        // The field changes locally before the write, so it stays changed when put throws.
        device.put(this);
    }

    public void setMinVirtualVolumeSize(long minSize, BAT vv) throws AgentException, EIException {
        // Index 3 is "minSize", written as decimal text, e.g. "1073741824".
        setAttribute(dataServiceCode.virtualObjAttribute[3], String.valueOf(minSize));
    }

    public void setPreallocate(boolean initialize) throws AgentException, EIException {
        // Index 5 is "preallocate", stored as "1" or "0".
        setAttribute(dataServiceCode.virtualObjAttribute[5], initialize ? "1" : "0");
    }

    /** false when the controller refused it. */
    boolean setTiers(String key, ArrayList<TierValueEntry> tiers) {
        // Any exception, a refusal by the controller included, becomes false; the local field may
        // already have changed.
        try {
            setAttribute(key, dataServiceCode.tiers(tiers));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean setTierMaximumOccupiedSpace(ArrayList<TierValueEntry> tiers) {
        return setTiers("tierMax", tiers);
    }

    public boolean setTierOptimalDistribution(ArrayList<TierValueEntry> tiers) {
        return setTiers("tierOpt", tiers);
    }

    public boolean setTierPriority(ArrayList<TierValueEntry> tiers) {
        return setTiers("tierPrio", tiers);
    }
}
