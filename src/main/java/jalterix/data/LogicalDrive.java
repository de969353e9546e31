/*
 * Answers questions about one logical drive from its own record fields and from the device's other
 * records. Member disks are the disk records whose "ld" id equals this drive's uid. The owning
 * volume is found by scanning every volume's member list.
 */
package jalterix.data;

import jalterix.AgentException;
import jalterix.EIException;

import java.util.ArrayList;

/**
 * A logical drive; "parts" names the sizes of its partitions.
 */
public class LogicalDrive extends EIObject {
    public ArrayList getDiskList() throws AgentException, EIException {
        ArrayList disks = new ArrayList();
        for (Object disk : device.list("disk"))
            if (((Disk) disk).id("ld") == uid())
                disks.add(disk);
        return disks;
    }

    public int getLogicalDriveID() {
        // The cast keeps only the low 32 bits of the uid.
        return (int) uid();
    }

    /** The logical volume whose member drives name this one; 0 none. */
    public int getLogicalVolumeID() {
        // Returns the first volume whose member list holds this uid, so scan order decides if more
        // than one does.
        for (Object lv : device.dataManager.getEIObjects(13))
            for (int ld : ((LogicalVolume) lv).getLdsId())
                if (ld == uid())
                    return ((LogicalVolume) lv).getId();
        return 0;
    }

    public int getPartitionCount() {
        return list("parts").length;
    }

    public ArrayList getPartitionList() {
        return numbers("parts");
    }

    public boolean isShutdown() {
        return num("shutdown") != 0;
    }
}
