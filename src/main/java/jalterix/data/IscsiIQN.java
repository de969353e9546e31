package jalterix.data;

import jalterix.AgentException;
import jalterix.EIException;

/**
 * An iSCSI host: its id is the host id that the host LUN maps name.
 */
public class IscsiIQN extends HostEntry {
    public void delMe() throws AgentException, EIException {
        device.delete(this);
    }

    /**
     * Lower-case hex without leading zeros: uid 0x12AB gives "12ab".
     */
    public String getHexIdString() {
        return Long.toHexString(uid());
    }
}
