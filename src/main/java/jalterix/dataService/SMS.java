package jalterix.dataService;

import jalterix.AgentException;
import jalterix.EIException;
import jalterix.data.EIObject;

/**
 * A volume set on the volume "media" (0 none), in the pool or container "sas".
 */
public class SMS extends EIObject {
    public void delMe() throws AgentException, EIException {
        device.delete(this);
    }

    public long getAffLogicalMediaId() {
        return id("media");
    }

    public long getSASUid() {
        return id("sas");
    }

    /** The pair it is the source or the destination of, or null. */
    public SMP getSMP() {
        // Type 32 records are the pairs; the first that names this set as source or destination is
        // returned.
        for (Object smp : device.dataManager.getEIObjects(32))
            if (((SMP) smp).id("src") == uid() || ((SMP) smp).getDstSMSUid() == uid())
                return (SMP) smp;
        return null;
    }

    public long getSMSUid() {
        return uid();
    }

    public boolean isMountFailed() {
        // Any nonzero value counts as failed.
        return num("mountFailed") != 0;
    }
}
