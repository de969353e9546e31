package jalterix.data;

/**
 * A media extent of another controller ("dev") assigned to this one: the volume "vol" or the
 * logical drive "ld" behind it.
 */
public class RemoteMediaExtent extends EIObject {
    public int getDeviceUid() {
        // The other controller's id, narrowed to int.
        return (int) id("dev");
    }

    public int getLogicalVolumeID() {
        return (int) id("ld");
    }
}
