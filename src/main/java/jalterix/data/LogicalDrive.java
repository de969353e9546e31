package jalterix.data;

import jalterix.AgentException;
import jalterix.EIException;

import java.util.ArrayList;

/**
 * A logical drive; "lv" names the logical volume it is a member of (0 none), "parts" the sizes
 * of its partitions.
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
        return (int) uid();
    }

    public int getLogicalVolumeID() {
        return (int) id("lv");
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
