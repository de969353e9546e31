package jalterix.dataService;

import jalterix.data.EIObject;

/**
 * A media extent: the volume "vol" or the logical drive "ld" behind it, assigned to the
 * controller "host" (0 none).
 */
public class MediaExtentId extends EIObject {
    /** Its id, as Device.unSetMediaExtendedHostInfo takes it. */
    public long source;

    @Override
    public void read() {
        // Reset from the uid each time the record is read.
        source = uid();
    }

    public int getLdLvId() {
        // The "ld" id narrowed to int.
        return (int) id("ld");
    }

    public long getMediaExtentVolumeId() {
        return id("vol");
    }
}
