package jalterix.dataService;

import jalterix.AgentException;
import jalterix.EIException;
import jalterix.data.EIObject;

/**
 * A volume pair from the set "src" to the set "dst". The controller at the other end holds its
 * copy of the pair under the same id.
 */
public class SMP extends EIObject {
    public SMS getDestSMS() {
        // Resolves "dst" among this device's volume sets.
        return device.getSMSObject(getDstSMSUid());
    }

    public long getDstSMSUid() {
        return id("dst");
    }

    public long getSMPUid() {
        return uid();
    }

    public SMS getSrcSMS() {
        return device.getSMSObject(id("src"));
    }

    public void setOp(int op) throws AgentException, EIException {
        set("op", op);
        device.put(this);
    }
}
