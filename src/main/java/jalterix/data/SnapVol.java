package jalterix.data;

/**
 * A volume as the agent's snapshot commands see it.
 */
public class SnapVol {
    long m_uid;
    int m_type;

    /** type 1 is a master volume (a virtual volume), 2 a snapshot image. */
    public SnapVol(long uid, int type) {
        m_uid = uid;
        m_type = type;
    }

    public long getUId() {
        return m_uid;
    }

    /**
     * 1 for a virtual volume, 2 for any other image, as SnapshotCmd.getVols2 sets it.
     */
    public int getVolType() {
        return m_type;
    }
}
