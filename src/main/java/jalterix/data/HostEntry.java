package jalterix.data;

import jalterix.AgentException;
import jalterix.EIException;

/**
 * A host the controller knows by an alias, in groups: an iSCSI IQN or a Fibre Channel WWN.
 */
public class HostEntry extends EIObject {
    public String getAliasName() {
        return str("alias");
    }

    /** Its group set, written "a/b/c". */
    public String[] getGroups() {
        // An empty field gives no groups, and "a/b" gives a and b.
        return str("groups").length() == 0 ? new String[0] : str("groups").split("/");
    }

    /**
     * Written at once; the fields become those the controller stored.
     */
    public void setAndSaveGroupSet(String groups) throws AgentException, EIException {
        set("groups", groups);
        device.put(this);
    }

    /** Re-reads the group set from the controller; on a failure the one read before stays. */
    public void updateGroupSet() {
        // Any failure is swallowed. A host the controller no longer has is marked deleted.
        try {
            device.refreshEIObjectData(this);
        } catch (Exception e) {
        }
    }
}
