package jalterix.dataService;

import jalterix.data.EIObject;

/**
 * A backup policy of the snapshot set "bas".
 */
public class BackupSchedule extends EIObject {
    public int uid;

    public static BackupSchedule createEmpty() {
        BackupSchedule schedule = new BackupSchedule();
        // A record with nothing but its kind, to fill in as a new policy.
        schedule.kind = "policy";
        return schedule;
    }

    @Override
    public void read() {
        // Copies the record uid, narrowed to int, into the field uid.
        uid = (int) uid();
    }

    /** Takes no snapshots: prunes the images older than that many seconds, keeping x of them. */
    public void setPruneOnly(int value, int x) {
        set("prune", value).set("keep", x);
    }
}
