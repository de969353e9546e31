package jalterix.dataService;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.EIObject;
import jalterix.dataService.dataServiceCode.TierValueEntry;

import java.util.ArrayList;

/**
 * A pool ("type" pool, of "size" bytes, with the tier priority "tiers") or a snapshot container
 * ("type" sc) made in the pool "pool" on the media of the image "bat".
 */
public class SAS extends EIObject {
    public void delMe() throws AgentException, EIException {
        device.delete(this);
    }

    public ArrayList getBelongBAS() {
        // Type 22 records are the snapshot sets; those in this pool or container.
        return having(22, "sas", uid());
    }

    /** The images of its snapshot sets. */
    public ArrayList getBelongBAT() {
        ArrayList bats = new ArrayList();
        for (Object bas : getBelongBAS())
            bats.addAll(((BAS) bas).getBelongBAT());
        return bats;
    }

    public ArrayList getBelongMediaExtent() {
        // Records of type Device.SAS_MEDIA whose "sas" is this pool.
        return having(Device.SAS_MEDIA, "sas", uid());
    }

    public ArrayList getBelongSAS() {
        // Type 20 records whose "pool" is this one: the containers made in it.
        return having(20, "pool", uid());
    }

    /** The pairs of its volume sets. */
    public ArrayList getBelongSMP() {
        ArrayList pairs = new ArrayList();
        // Sets without a pair are skipped. A pair whose two sets are both here is listed twice.
        for (Object sms : getBelongSMS())
            if (((SMS) sms).getSMP() != null)
                pairs.add(((SMS) sms).getSMP());
        return pairs;
    }

    public ArrayList getBelongSMS() {
        return having(31, "sas", uid());
    }

    /** Its images that are virtual volumes (true) or virtual snapshots (false). */
    ArrayList virtual(boolean volumes) {
        ArrayList bats = new ArrayList();
        for (Object bat : getBelongBAT())
            if (volumes ? ((BAT) bat).isVirtualVolume() : ((BAT) bat).isVirtualSnapshot())
                bats.add(bat);
        return bats;
    }

    public ArrayList getBelongVirtualSnapshot() {
        return virtual(false);
    }

    public ArrayList getBelongVirtualVol() {
        return virtual(true);
    }

    public BAT getOwnBATBySASMe() {
        // The image whose media this container was made on.
        return device.getBATObject(id("bat"));
    }

    public String getSASIdString() {
        return Long.toHexString(uid());
    }

    public long getSASUid() {
        return uid();
    }

    public ArrayList<TierValueEntry> getTierPriority() {
        return dataServiceCode.tiers(str("tiers"));
    }

    public boolean isPool() {
        // Exact match, so case matters.
        return str("type").equals("pool");
    }
}
