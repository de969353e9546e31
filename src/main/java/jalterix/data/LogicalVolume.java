package jalterix.data;

import java.util.ArrayList;

/**
 * A logical volume; "lds" names its member drives, "parts" the sizes of its partitions.
 */
public class LogicalVolume extends EIObject {
    public int getId() {
        return (int) uid();
    }

    public int[] getLdsId() {
        String[] s = list("lds");
        int[] ids = new int[s.length];
        for (int i = 0; i < s.length; i++)
            ids[i] = Integer.parseInt(s[i], 16);
        return ids;
    }

    public int getPartitionCount() {
        return list("parts").length;
    }

    public ArrayList getPartitionList() {
        return numbers("parts");
    }

    public boolean isShutdown() {
        // Any nonzero "shutdown" value counts as shut down.
        return num("shutdown") != 0;
    }
}
