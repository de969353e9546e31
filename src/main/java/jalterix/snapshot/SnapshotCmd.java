package jalterix.snapshot;

import jalterix.Agent;
import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.SnapVol;
import jalterix.dataService.BAT;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The agent's snapshot commands: the host side of the volumes of its controllers.
 */
public class SnapshotCmd {
    Agent m_agent;

    public SnapshotCmd(Agent agent) {
        m_agent = agent;
    }

    /** The volumes of the controllers the agent found (getAllComm): virtual volumes and images. */
    public ArrayList<SnapVol> getVols2() throws Exception {
        ArrayList<SnapVol> vols = new ArrayList<SnapVol>();
        for (Object d : m_agent.devices) {
            ((Device) d).initAllSASAndBASAndBAT();
            for (Object bat : ((Device) d).dataManager.getEIObjects(23))
                vols.add(new SnapVol(((BAT) bat).getBATUid(), ((BAT) bat).isVirtualVolume() ? 1 : 2));
        }
        return vols;
    }

    /**
     * Flushes and locks the host LUN of the source volume (ldlvId low and high half) of that
     * snapshot set, on the agent's device; returns the token that unlocks it.
     */
    public byte[] lockHostLunByBAS(long basId, int ldlvIdLo, int ldTagHi, int x) throws SnapshotException, DBFlushException, AgentException {
        HashMap<String, String> lock = new HashMap<String, String>();
        // All ids are sent as hex text, e.g. basId 161 as "a1".
        lock.put("bas", Long.toHexString(basId));
        lock.put("ld", Integer.toHexString(ldlvIdLo));
        lock.put("tag", Integer.toHexString(ldTagHi));
        // The first record of the answer carries the lock id in hex; an empty answer throws
        // IndexOutOfBoundsException.
        long id = Long.parseLong(request("PUT " + Integer.toHexString(m_agent.device) + " hostlock", lock).get(0).get("id"), 16);
        // The token is the lock id as 8 big-endian bytes, which unLockHostLunByBAS reads back the
        // same way.
        return ByteBuffer.allocate(8).putLong(id).array();
    }

    public void unLockHostLunByBAS(long basId, int ldlvIdLo, int ldTagHi, byte[] token) throws SnapshotException, DBFlushException, AgentException {
        // The lock is named by the token alone; a token shorter than 8 bytes throws
        // BufferUnderflowException.
        request("DEL " + Integer.toHexString(m_agent.device) + " hostlock " + Long.toHexString(ByteBuffer.wrap(token).getLong()), new HashMap<String, String>());
    }

    ArrayList<HashMap<String, String>> request(String line, HashMap<String, String> fields) throws SnapshotException, AgentException {
        try {
            return m_agent.request(line, fields);
        } catch (EIException e) {
            throw new SnapshotException(e.status);
        }
    }
}
