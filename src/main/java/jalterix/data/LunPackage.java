package jalterix.data;

/**
 * A host LUN map entry; its id is the entry index. Type 0 maps a partition of a logical drive or
 * volume, 2 a virtual volume or snapshot image ("vol"), to the host "host"; type 1 is a host WWN
 * entry.
 */
public class LunPackage extends EIObject {
    public String getAliasName() {
        return str("alias");
    }

    public int getEntryIndex() {
        return (int) uid();
    }

    public String getHostId() {
        return str("host");
    }

    public int getLogicalChlNum() {
        return (int) num("ch");
    }

    public int getLogicalVolumeId() {
        // The id of the logical drive or volume behind a type 0 entry, narrowed to int.
        return (int) id("ldlv");
    }

    public int getLunNo() {
        return (int) num("lun");
    }

    public int getPackageType() {
        // 0, 1 or 2 as the class comment lists; the other getters mean something only for the
        // matching type.
        return (int) num("type");
    }

    public int getPartitionNo() {
        return (int) num("part");
    }

    public int getScsiID() {
        return (int) num("scsi");
    }

    public long getSnapshotLVolId() {
        // Meaningful for type 2 entries, where "vol" names the virtual volume or snapshot image.
        return id("vol");
    }
}
