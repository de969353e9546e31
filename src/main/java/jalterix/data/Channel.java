package jalterix.data;

/**
 * A channel of the controller: its logical number is its id.
 */
public class Channel extends EIObject {
    /** getDriveHostMode() of a host channel. */
    public static final int HOST = 1;

    /** Bit 0 set marks a host channel. */
    public int getChannelMode() {
        return (int) num("mode");
    }

    public int getDriveHostMode() {
        // Keeps bit 0 only: mode 3 gives HOST, mode 2 gives 0.
        return getChannelMode() & HOST;
    }

    /** The SCSI ids of the primary controller (true) or of the secondary one (false). */
    public int[] getHostIdList(boolean primary) {
        // The ids are decimal: "0,1" gives {0, 1}, and an empty field gives an empty array.
        String[] s = list(primary ? "pids" : "sids");
        int[] ids = new int[s.length];
        for (int i = 0; i < s.length; i++)
            ids[i] = Integer.parseInt(s[i]);
        return ids;
    }

    public int getLogicalChannelNumber() {
        return (int) uid();
    }

    public int getMaxSupportLun() {
        return (int) num("maxLun");
    }

    public int getPhysicalChannelNumber() {
        return (int) num("phys");
    }
}
