package jalterix;

import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.EIObject;
import jalterix.data.IscsiIQN;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.data.LunPackage;
import jalterix.data.Page;
import jalterix.data.RemoteMediaExtent;
import jalterix.data.ScheduleDescriptor;
import jalterix.data.wwnObject;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.BackupSchedule;
import jalterix.dataService.MediaExtentId;
import jalterix.dataService.SAS;
import jalterix.dataService.SASMediaExtent;
import jalterix.dataService.SMP;
import jalterix.dataService.SMS;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

/**
 * A controller, through a connection of its own to the agent. It keeps the objects it has read
 * in dataManager: each init*() reads one kind into its list, refreshEIObjectData re-reads one
 * object, and each operation sends the controller one request. Its facts (isISCSI, the limits)
 * are fields of its own record, its Page.
 */
public class Device {
    /** Lists of the dataManager that no caller names: host LUN maps and pool media extents. */
    public static final int LUNS = 11, SAS_MEDIA = 21;
    /** The class of each kind of object the agent reports; other kinds are plain EIObjects. */
    static final HashMap<String, Class> CLASSES = new HashMap<String, Class>();

    static {
        // Pairs of kind and class, read two at a time below, so the array must keep an even
        // length.
        Object[] kinds = { "dev", Page.class, "ch", Channel.class, "lun", LunPackage.class, "ld", LogicalDrive.class,
                "lv", LogicalVolume.class, "disk", Disk.class, "iqn", IscsiIQN.class, "wwn", wwnObject.class,
                "task", ScheduleDescriptor.class, "sas", SAS.class, "sasme", SASMediaExtent.class, "bas", BAS.class,
                "bat", BAT.class, "policy", BackupSchedule.class, "sms", SMS.class, "smp", SMP.class,
                "me", MediaExtentId.class };
        for (int i = 0; i < kinds.length; i += 2)
            CLASSES.put((String) kinds[i], (Class) kinds[i + 1]);
    }

    public DataManager dataManager = new DataManager();
    public int deviceID;
    public int uid;
    Agent m_agent;
    Page m_page;
    boolean m_shouldReset;

    public Device(String ip, int port, int uid, int deviceID, byte b, boolean useSSL, boolean x, boolean y) throws IOException, AgentException, EIException {
        this.uid = uid;
        this.deviceID = deviceID;
        // An empty Page, so every fact reads 0 (false) until initControllerPagesData finds a "dev"
        // record; m_page is never null.
        m_page = (Page) make(Page.class, "dev", new HashMap<String, String>());
        m_agent = new Agent(ip, port, b, useSSL, x, y);
        m_agent.device = uid;
        m_agent.login();
        initControllerPagesData();
    }

    static String hex(long id) {
        return Long.toHexString(id).toUpperCase();
    }

    /**
     * Every object is built here, so device, kind and fields are set before read() runs. c needs
     * an accessible no-argument constructor, or this throws IllegalStateException.
     */
    EIObject make(Class c, String kind, HashMap<String, String> fields) {
        EIObject o;
        try {
            o = (EIObject) c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        o.device = this;
        o.kind = kind;
        o.fields = fields;
        o.read();
        return o;
    }

    ArrayList read(int devUid, String kind) throws AgentException, EIException {
        ArrayList objects = new ArrayList();
        // Kinds missing from CLASSES come back as plain EIObjects.
        Class c = CLASSES.containsKey(kind) ? CLASSES.get(kind) : EIObject.class;
        // Ids go to the agent in upper-case hex: uid 255 is sent as FF.
        for (HashMap<String, String> f : m_agent.request("LIST " + hex(devUid) + " " + kind))
            objects.add(make(c, kind, f));
        return objects;
    }

    /** Reads every object of a kind from the controller. */
    public ArrayList list(String kind) throws AgentException, EIException {
        return read(uid, kind);
    }

    void load(int listType, String kind) throws AgentException, EIException {
        dataManager.setEIObjects(listType, list(kind));
    }

    /**
     * Writes an object: the controller replaces its record of that id, or creates one with an id
     * of its own when the object has none; the object takes the fields the controller stored.
     */
    public EIObject put(EIObject o) throws AgentException, EIException {
        // Only the first record of the reply is kept, and it replaces all the fields, so a value
        // the controller did not store is lost.
        o.fields = m_agent.request("PUT " + hex(uid) + " " + o.kind, o.fields).get(0);
        // Collects the agent's reset flag for this request; getAndClearShouldResetFlag reports and
        // clears it.
        m_shouldReset |= m_agent.reset;
        o.device = this;
        o.read();
        return o;
    }

    /** Creates an object of that kind with those fields, given as name and value pairs. */
    EIObject create(String kind, Object... fields) throws AgentException, EIException {
        // kind must be a key of CLASSES.
        EIObject o = make(CLASSES.get(kind), kind, new HashMap<String, String>());
        // fields alternate name and value, so its length must be even.
        for (int i = 0; i < fields.length; i += 2)
            o.set((String) fields[i], fields[i + 1]);
        return put(o);
    }

    void delete(String kind, long id) throws AgentException, EIException {
        // Nothing is re-read: objects of this kind and id are only marked deleted in every list.
        m_agent.request("DEL " + hex(uid) + " " + kind + " " + hex(id));
        m_shouldReset |= m_agent.reset;
        dataManager.markDeleted(kind, id);
    }

    public void delete(EIObject o) throws AgentException, EIException {
        delete(o.kind, o.uid());
        o.deleted = true;
    }

    /** Re-reads one object; one the controller no longer has is marked deleted. */
    public void refreshEIObjectData(EIObject o) throws AgentException, EIException {
        // Lists the whole kind to find one object, so the cost grows with the number of objects of
        // that kind.
        for (Object r : list(o.kind))
            if (((EIObject) r).uid() == o.uid()) {
                o.fields = ((EIObject) r).fields;
                o.read();
                return;
            }
        dataManager.markDeleted(o.kind, o.uid());
        o.deleted = true;
    }

    /** The object of that id in a list of the dataManager, or null; a deleted one is not found. */
    public EIObject find(int listType, long id) {
        // Searches only the cached list, so this gives null until the matching init method has
        // loaded it.
        for (Object o : dataManager.getEIObjects(listType))
            if (((EIObject) o).uid() == id && !((EIObject) o).deleted)
                return (EIObject) o;
        return null;
    }

    /** Requests of the agent's own (lock, event log) fail as an AgentException. */
    void agentRequest(String line, HashMap<String, String> fields) throws AgentException {
        try {
            m_agent.request(line, fields);
        } catch (EIException e) {
            // Agent requests fail as AgentException, so callers can tell them apart from
            // controller refusals.
            throw new AgentException("the agent refused " + line + ": status " + e.status);
        }
    }

    public Agent getAgent() {
        return m_agent;
    }

    public void forceLock(String password, int x) throws AgentException {
        HashMap<String, String> f = new HashMap<String, String>();
        // A null password is sent as an empty one.
        f.put("password", password == null ? "" : password);
        agentRequest("LOCK " + hex(uid), f);
    }

    public void unLock() throws AgentException {
        agentRequest("UNLOCK " + hex(uid), new HashMap<String, String>());
    }

    /** Clears the whole agent event log of the controller. */
    public void clearAgentEventLog(int x) throws AgentException {
        // The * names every event. Nothing is marked deleted locally.
        agentRequest("DEL " + hex(uid) + " event *", new HashMap<String, String>());
    }

    public void resetController() throws AgentException, EIException {
        // Unlike put and delete, this leaves m_shouldReset as it is.
        m_agent.request("RESET " + hex(uid));
    }

    public void forceClose() {
        try {
            // A failure to close is ignored, so this never throws.
            m_agent.close();
        } catch (IOException e) {
        }
    }

    // The controller's record: its facts and pages.

    public void initControllerPagesData() throws AgentException, EIException {
        // Keeps the last record listed. With none, the earlier page stays.
        for (Object page : list("dev"))
            m_page = (Page) page;
    }

    boolean fact(String key) {
        // Any nonzero decimal value is true; an absent field reads 0, which is false.
        return m_page.num(key) != 0;
    }

    public boolean isISCSI() {
        return fact("iscsi");
    }

    public boolean isHCFibre() {
        return fact("fc");
    }

    public boolean supportIscsiIQN() {
        return fact("iqnSupport");
    }

    public boolean supportISNS() {
        return fact("isnsSupport");
    }

    public boolean isSupportTrunkGroup() {
        return fact("trunkSupport");
    }

    public boolean isSnapshotSchedulingSupported() {
        return fact("scheduling");
    }

    public boolean supportMediaExtentAccess() {
        return fact("meAccess");
    }

    public int getSnapshotProductLevel() {
        return (int) m_page.num("level");
    }

    public int getMaxBATPerBAS() {
        return (int) m_page.num("maxBAT");
    }

    public Page getPage00() {
        return m_page;
    }

    /**
     * Both page getters return the same record.
     */
    public Page getPage69() {
        return m_page;
    }

    public void setPageData(Page data) throws AgentException, EIException {
        // m_page becomes data itself, holding the fields the controller stored.
        m_page = (Page) put(data);
    }

    /** Whether a change written since the last call takes effect only after a reset. */
    public boolean getAndClearShouldResetFlag() {
        boolean reset = m_shouldReset;
        m_shouldReset = false;
        return reset;
    }

    // Channels, host LUN maps and hosts.

    public void initAllChannels() throws AgentException, EIException {
        // getHostChannel and getAllTrunkGroups read list 10 from the cache, so it must be loaded
        // first.
        load(10, "ch");
    }

    public Channel[] getHostChannel() {
        ArrayList<Channel> host = new ArrayList<Channel>();
        for (Object ch : dataManager.getEIObjects(10))
            if (((Channel) ch).getDriveHostMode() == Channel.HOST)
                host.add((Channel) ch);
        return host.toArray(new Channel[0]);
    }

    public ArrayList<ArrayList<Channel>> getAllTrunkGroups() throws AgentException, EIException {
        ArrayList<ArrayList<Channel>> groups = new ArrayList<ArrayList<Channel>>();
        for (Object tg : list("trunk")) {
            ArrayList<Channel> chs = new ArrayList<Channel>();
            // Members are physical channel numbers matched against the cached channels. A member
            // with no loaded channel is left out of its group.
            for (Object phys : ((EIObject) tg).numbers("chs"))
                for (Object ch : dataManager.getEIObjects(10))
                    if (((Channel) ch).getPhysicalChannelNumber() == (Long) phys)
                        chs.add((Channel) ch);
            groups.add(chs);
        }
        return groups;
    }

    /** Deletes the trunk group of those channels; 1 when that takes effect after a reset, else 0. */
    public int deleteTrunkGroup(int[] physicalChannels) throws AgentException, EIException {
        // Builds the key as an exact string: {0, 2} gives "0,2". Order counts, so {2, 0} matches
        // no group.
        String chs = "";
        for (int phys : physicalChannels)
            chs += (chs.length() > 0 ? "," : "") + phys;
        for (Object tg : list("trunk"))
            if (((EIObject) tg).str("chs").equals(chs)) {
                delete((EIObject) tg);
                // The flag here comes from the DEL request just sent.
                return m_agent.reset ? 1 : 0;
            }
        // When no group matches, this is reported as a refused DEL with status 2.
        throw new EIException(Agent.VERBS.indexOf("DEL"), 2);
    }

    public void initAllHostLuns() throws AgentException, EIException {
        load(LUNS, "lun");
    }

    /** The host LUN maps at that channel, id and LUN; 255, 255, 255 gives the host WWN entries. */
    public Vector<LunPackage> getHostLun(int logicalChannel, int scsiId, int lun) throws AgentException, EIException {
        Vector<LunPackage> v = new Vector<LunPackage>();
        // 255 in all three is a marker, not an address. The answer is the WWN records, read fresh
        // and each typed 1, not the LUN cache.
        if (logicalChannel == 255 && scsiId == 255 && lun == 255) {
            for (Object wwn : list("wwn"))
                v.add((LunPackage) make(LunPackage.class, "wwn", ((EIObject) wwn).fields).set("type", 1));
            return v;
        }
        for (Object o : dataManager.getEIObjects(LUNS)) {
            LunPackage p = (LunPackage) o;
            if (p.getLogicalChlNum() == logicalChannel && p.getScsiID() == scsiId && p.getLunNo() == lun)
                v.add(p);
        }
        return v;
    }

    /** Writes one host LUN entry mapping a logical drive or volume; type x -1 unmaps it. */
    public void setHostLun(int logicalChl, int scsiId, int lun, int entryIndex, int x, int ldlvId, int partNo) throws AgentException, EIException {
        // Type -1 deletes the entry at entryIndex, and the other arguments are ignored.
        if (x == -1) {
            delete("lun", entryIndex);
            return;
        }
        EIObject entry = make(LunPackage.class, "lun", new HashMap<String, String>());
        entry.setId("id", entryIndex).set("ch", logicalChl).set("scsi", scsiId).set("lun", lun).set("type", x);
        put(entry.setId("ldlv", ldlvId).set("part", partNo));
    }

    public void getAllISCSIHostAttribute() throws AgentException, EIException {
        load(30, "iqn");
    }

    public void initWWNs() throws AgentException, EIException {
        load(DataManager.WWN, "wwn");
    }

    /** Re-reads the hosts, whose records hold their aliases and groups. */
    public void updateAliasGroupSet() throws AgentException, EIException {
        getAllISCSIHostAttribute();
        initWWNs();
    }

    /** Reads the hosts' interface identifiers: their IQNs and WWNs. */
    public void initObjInterfaceIdentifierCode() throws AgentException, EIException {
        updateAliasGroupSet();
    }

    public void deleteWwn(int entryIndex) throws AgentException, EIException {
        delete("wwn", entryIndex);
    }

    // Logical drives and volumes.

    public void initAllLogicalDrives() throws AgentException, EIException {
        load(12, "ld");
    }

    public void initAllLogicalVolumes() throws AgentException, EIException {
        load(13, "lv");
    }

    public LogicalDrive getLDObject(int ldId) {
        return (LogicalDrive) find(12, ldId);
    }

    public LogicalDrive getLogicalDriveObject(int ldId) {
        return getLDObject(ldId);
    }

    public void deleteLogicalDrive(LogicalDrive ld) throws AgentException, EIException {
        delete(ld);
    }

    public void deleteLogicalDrive(int ldId) throws AgentException, EIException {
        delete("ld", ldId);
    }

    public void deleteLogicalVolume(LogicalVolume lv) throws AgentException, EIException {
        delete(lv);
    }

    // Pools, snapshot containers, sets and images, virtual volumes.

    public void initAllSASAndBASAndBAT() throws AgentException, EIException {
        // The four lists must be loaded before the policy and pool passes below, which read them
        // from the cache.
        load(20, "sas");
        load(SAS_MEDIA, "sasme");
        load(22, "bas");
        load(23, "bat");
        // Policies are read but not cached. Each snapshot set gets those whose bas field is its
        // uid.
        ArrayList policies = list("policy");
        for (Object bas : dataManager.getEIObjects(22))
            for (Object policy : policies)
                if (((BackupSchedule) policy).id("bas") == ((BAS) bas).getBASUid())
                    ((BAS) bas).backups.add(policy);
        ArrayList pools = new ArrayList(), vvs = new ArrayList();
        for (Object sas : dataManager.getEIObjects(20))
            if (((SAS) sas).isPool())
                pools.add(sas);
        for (Object bat : dataManager.getEIObjects(23))
            if (((BAT) bat).isVirtualVolume())
                vvs.add(bat);
        // 33 and 35 hold the same objects as 20 and 23, so markDeleted marks an object in both of
        // its lists.
        dataManager.setEIObjects(33, pools);
        dataManager.setEIObjects(35, vvs);
    }

    public BAS getBASObject(long uid) {
        return (BAS) find(22, uid);
    }

    public BAT getBATObject(long uid) {
        return (BAT) find(23, uid);
    }

    public BAT getVirtualVolObject(long uid) {
        return (BAT) find(35, uid);
    }

    public BAT getVirtualSnapshotObject(long uid) {
        BAT bat = getBATObject(uid);
        return bat != null && bat.isVirtualSnapshot() ? bat : null;
    }

    /**
     * Creates a snapshot set in the pool: the virtual volume's own set when the owner uid (low and
     * high half) is 0, else a set for snapshots of that virtual volume.
     */
    public BAS createAndGetBAS(long sasUid, int ownerUidLo, int ownerUidHi, int type, int maxBAT) throws AgentException, EIException {
        // Joins the halves: hi 1 and lo -1 (0xFFFFFFFF) give 0x1FFFFFFFF. The mask keeps a
        // negative lo from filling the high half with ones.
        long vv = ((long) ownerUidHi << 32) | (ownerUidLo & 0xFFFFFFFFL);
        // Use is "vv" when there is no owner and "si" otherwise. Ids are sent in hex and numbers
        // in decimal.
        BAS bas = (BAS) create("bas", "sas", hex(sasUid), "vv", hex(vv), "use", vv == 0 ? "vv" : "si", "type", type, "maxBAT", maxBAT);
        // Added to the cache so getBASObject finds it without a reload.
        dataManager.getEIObjects(22).add(bas);
        return bas;
    }

    public BAT createAndGetBAT(long basUid, long x) throws AgentException, EIException {
        return createAndGetBAT(basUid, x, 0L);
    }

    public BAT createAndGetBAT(long basUid, long x, long size) throws AgentException, EIException {
        return createAndGetBAT(basUid, x, size, "");
    }

    /** Creates an image in the snapshot set, not yet active: a virtual volume in its own set. */
    public BAT createAndGetBAT(long basUid, long x, long size, String name) throws AgentException, EIException {
        // Created inactive, for setBASActive to activate later. x is not sent.
        BAT bat = (BAT) create("bat", "bas", hex(basUid), "size", size, "name", name, "active", 0);
        dataManager.getEIObjects(23).add(bat);
        if (bat.isVirtualVolume())
            dataManager.getEIObjects(35).add(bat);
        return bat;
    }

    public void updateBAS(BAS bas, boolean b) throws AgentException, EIException {
        refreshEIObjectData(bas);
    }

    public void updateBAT(BAT bat, boolean b) throws AgentException, EIException {
        refreshEIObjectData(bat);
    }

    /** What the pool of that snapshot set has left: its size less the sizes of its images. */
    public long getBATMaxSize(long basUid, long x) {
        // Example: a pool of size 100 with images of sizes 30 and 50 leaves 20. x is not used.
        SAS pool = getBASObject(basUid).getOwnSAS();
        long free = pool.num("size");
        for (Object bat : pool.getBelongBAT())
            free -= ((BAT) bat).num("size");
        return free;
    }

    /** Takes the snapshot: activates the set's first inactive image, with that prune schedule. */
    public void setBASActive(long sasUid, long basUid, long x, int purgeId) throws AgentException, EIException {
        // Only the first inactive image in list order is activated. With none, nothing is sent.
        ArrayList inactive = getBASObject(basUid).getNonActBAT();
        if (inactive.size() > 0)
            put(((BAT) inactive.get(0)).set("active", 1).setId("purge", purgeId));
    }

    public void deleteSAS(SAS sas) throws AgentException, EIException {
        delete(sas);
    }

    public void deleteBAT(BAT bat) throws AgentException, EIException {
        delete(bat);
    }

    public ArrayList getBackupSchedule(BAS bas) throws AgentException, EIException {
        ArrayList schedules = new ArrayList();
        for (Object policy : list("policy"))
            if (((BackupSchedule) policy).id("bas") == bas.getBASUid())
                schedules.add(policy);
        return schedules;
    }

    /** Writes bas.backups: creates the new schedules and deletes those no longer in it. */
    public void setBackupSchedule(BAS bas) throws AgentException, EIException {
        HashSet<Integer> kept = new HashSet<Integer>();
        for (Object o : bas.backups) {
            BackupSchedule schedule = (BackupSchedule) o;
            // uid 0 marks a schedule not yet written, which put writes under this set.
            if (schedule.uid == 0)
                put(schedule.setId("bas", bas.getBASUid()));
            kept.add(schedule.uid);
        }
        // Schedules the controller holds for this set whose uid is not in kept are deleted, after
        // the writes above.
        for (Object old : getBackupSchedule(bas))
            if (!kept.contains(((BackupSchedule) old).uid))
                delete((BackupSchedule) old);
    }

    // Volume sets, pairs and media extents.

    public void initAllSMSAndSMP() throws AgentException, EIException {
        load(31, "sms");
        load(32, "smp");
    }

    public SMS getSMSObject(long uid) {
        return (SMS) find(31, uid);
    }

    public SMP getSMPObject(long uid) {
        return (SMP) find(32, uid);
    }

    public int getSMPCount() {
        return dataManager.getEIObjects(32).size();
    }

    /** Reads the pairs again and returns that one if its destination set is on this controller. */
    public SMP getDestSMPObject(long pairUid) throws AgentException, EIException {
        // Replaces lists 31 and 32 on every call.
        initAllSMSAndSMP();
        SMP smp = getSMPObject(pairUid);
        return smp != null && smp.getDestSMS() != null ? smp : null;
    }

    public void initAllMediaExtentId() throws AgentException, EIException {
        load(42, "me");
    }

    /** The host a media extent is assigned to is a field of the media extent ("host"). */
    public void initAllExtendedHostInfo() throws AgentException, EIException {
        initAllMediaExtentId();
    }

    /** Reads the media extents that the other controllers of the agent assign to this one. */
    public void initRemoteMediaExtents() throws AgentException, EIException {
        ArrayList remote = new ArrayList();
        for (HashMap<String, String> d : m_agent.request("DEVICES")) {
            // Device ids come in hex. This controller is skipped, so only the others are read.
            int other = Integer.parseInt(d.get("id"), 16);
            if (other != uid)
                for (Object me : read(other, "me"))
                    if (((EIObject) me).id("host") == uid)
                        remote.add(make(RemoteMediaExtent.class, "rme", ((EIObject) me).fields).setId("dev", other));
        }
        dataManager.setEIObjects(41, remote);
    }

    /** The remote media extent of that volume; 0 names no volume. */
    public RemoteMediaExtent getRemoteMeByAffId(long mediaId) {
        for (Object rme : dataManager.getEIObjects(41))
            if (mediaId != 0 && ((RemoteMediaExtent) rme).id("vol") == mediaId)
                return (RemoteMediaExtent) rme;
        return null;
    }

    /** Whether a media extent of that volume is assigned to another controller. */
    public boolean isVVAssignedRemote(long uid) {
        for (Object me : dataManager.getEIObjects(42))
            if (((MediaExtentId) me).getMediaExtentVolumeId() == uid && ((MediaExtentId) me).id("host") != 0)
                return true;
        return false;
    }

    /** Unassigns that media extent from the controller it is assigned to. */
    public void unSetMediaExtendedHostInfo(long source) throws AgentException, EIException {
        // Host 0 unassigns it. List 42 must hold that extent.
        put(find(42, source).set("host", 0));
    }

    // Scheduled tasks.

    public Vector getScheduledTaskList() throws AgentException, EIException {
        return new Vector(list("task"));
    }

    public void clearScheduledTask(int seqNum) throws AgentException, EIException {
        delete("task", seqNum);
    }
}
