/*
 * Static helpers for a storage device's data service. They list pools and volumes from the
 * device's object cache, create a virtual volume together with a companion snapshot BAS, take
 * snapshots of a batch of volumes, fill in missing tier attributes, and lock or unlock host LUNs.
 * createVV and takeSnapshot run fixed sequences of device calls. Each step is polled until the
 * device reports it finished, so both methods block their calling thread. Failures become
 * DSCmdException with a numeric stage code, and an EIException with status 1 is passed on as its
 * own opcode with code 1.
 */
package jalterix;

import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.BackupSchedule;
import jalterix.dataService.DataServiceDatabase;
import jalterix.dataService.SAS;
import jalterix.dataService.SMS;
import jalterix.dataService.dataServiceCode;
import jalterix.snapshot.DBFlushException;
import jalterix.snapshot.SnapshotCmd;
import jalterix.snapshot.SnapshotException;

import java.util.ArrayList;
import java.util.Iterator;

import tool.Tool;

/**
 * Holds no state. Every method works only on the Device, BAS or BAT objects passed in, or on
 * objects reached through them.
 */
public class QuickFunc
{
    /**
     * Keeps only the pools among the device's objects of kind 20. The iteration runs over a copy
     * of that collection, and every element is cast to SAS, so any other type raises
     * ClassCastException. The catch rethrows the same exception, so callers see it unchanged.
     */
    public static ArrayList<SAS> getPools(Device dev)throws Exception{
        ArrayList<SAS> sasList = new ArrayList<SAS>();
        try {
            ArrayList cloneSASList = new ArrayList(dev.dataManager.getEIObjects(20));
            Iterator i = cloneSASList.iterator();
            while (i.hasNext()) {
                SAS sas = (SAS) i.next();
                if (sas.isPool())
                    sasList.add(sas);
            }
        } catch (Exception ex) {
            throw ex;
        }
        return sasList;
    }
    
    /**
     * Same copy-and-filter pattern over objects of kind 35, keeping BATs that report
     * isVirtualVolume. Returns an empty list when none match.
     */
    public static ArrayList<BAT> getVVs(Device dev){
        ArrayList<BAT> vvList = new ArrayList<BAT>();
        ArrayList cloneBATList = new ArrayList(dev.dataManager.getEIObjects(35));
        Iterator i = cloneBATList.iterator();
        while(i.hasNext()) {
            BAT bat = (BAT)i.next();
            if (bat.isVirtualVolume()) {
                vvList.add(bat);
            }
        }
        return vvList;
    }
	
    /**
     * Reads objects of kind 23 and keeps a BAT only when it is both a virtual volume and mapped.
     */
    public static ArrayList<BAT> getMappedVVs(Device dev){
        ArrayList<BAT> vvList = new ArrayList<BAT>();
        ArrayList cloneBATList = new ArrayList(dev.dataManager.getEIObjects(23));
        Iterator i = cloneBATList.iterator();
        while(i.hasNext()) {
            BAT bat = (BAT)i.next();
            if (bat.isVirtualVolume() && bat.isMapped()) {
                vvList.add(bat);
            }
        }
        return vvList;
    }
	
	/**
	 * Same source list as getMappedVVs, but the filter is virtual snapshot plus mapped.
	 */
	public static ArrayList<BAT> getMappedSIs(Device dev){
        ArrayList<BAT> siList = new ArrayList<BAT>();
        ArrayList cloneBATList = new ArrayList(dev.dataManager.getEIObjects(23));
        Iterator i = cloneBATList.iterator();
        while(i.hasNext()) {
            BAT bat = (BAT)i.next();
            if (bat.isVirtualSnapshot() && bat.isMapped()) {
                siList.add(bat);
            }
        }
        return siList;
    }
	
    /**
     * Builds a virtual volume in pool, then a snapshot BAS tied to it, a prune schedule, a first
     * snapshot BAT, and finally the minimum size. Stage codes in the thrown DSCmdException are 2
     * for the VV's BAS, 3 for an oversized request, 4 for the VV, snapshot BAS and snapshot, 5 for
     * the schedule, and 6 for the minimum size. Returns the VV BAT.
     */
    public static BAT createVV(Device device, SAS pool, long vvSize, long minSize, boolean initialize, String vvName, boolean isSupportTiering) throws DSCmdException{
    	BAS bas = null, basForVSnapshot = null;
        BAT vv = null, virtualSnapshot = null;
        // Stays 0 throughout, so the VV's BAS is activated with purge id 0.
        int purgeId = 0;
        long maxSize = 0l;
        
        try {
            Tool.printDebugMsg("Create BAS for VV ");
            // Passes 0 for the two int arguments that, in the snapshot BAS call below, carry the
            // low and high halves of the VV uid.
            bas = device.createAndGetBAS(pool.getSASUid(), 0, 0, 9, device.getMaxBATPerBAS());
            // Sleeps before each refresh and leaves once the create/delete state is nonzero. There
            // is no timeout, so a state stuck at 0 keeps this loop running.
            while (true) {
                Thread.sleep(1000);
                device.updateBAS(bas, false);
                Tool.printDebugMsg("Polling create BAS for VV , BAS " + bas.getBASIdString() + ", bas.getCreateDeletState() " + bas.getCreateDeletState());
                if (bas.getCreateDeletState() != 0)
                    break;
            }
            
            // The BAS tier settings are written only when the database's max-ratio list is
            // non-empty. Priority and optimal distribution are read from the database just before
            // use.
            if(isSupportTiering)
            {
                java.util.ArrayList<dataServiceCode.TierValueEntry> maxRatio = DataServiceDatabase.getMaxTierRatioList(false);
                if(maxRatio.size()>0){
                    java.util.ArrayList<dataServiceCode.TierValueEntry> localPriority = DataServiceDatabase.getTierLocalPriority(false);
                    java.util.ArrayList<dataServiceCode.TierValueEntry> optimalRatio = DataServiceDatabase.getOptTierRatioList();

                    Tool.printDebugMsg("setTierPriority " + bas.getBASIdString()+ ", "+ localPriority);
                    bas.setTierPriority(localPriority);
                    Tool.printDebugMsg("setTierMaximumOccupiedSpace " + bas.getBASIdString()+ ", "+ maxRatio);
                    bas.setTierMaximumOccupiedSpace(maxRatio);
                    Tool.printDebugMsg("setTierOptimalDistribution " + bas.getBASIdString()+ ", "+ optimalRatio);
                    bas.setTierOptimalDistribution(optimalRatio);
                }
                
            }
            
            // Still inside the try, so a failure here also maps to stage code 2.
            bas.setPreallocate(initialize);
            bas.setAttribute(dataServiceCode.virtualObjAttribute[4], pool.getSASIdString());
        } catch (Exception ee) {
            Tool.printDebugMsg("Create BAS fail ", ee);
            // Status 1 is reported with the EIException's own opcode and code 1. Every other
            // failure keeps the original exception and uses code 2.
            if(ee instanceof EIException && ((EIException)ee).status == 1)
            	throw new DSCmdException(((EIException)ee).opcode, 1);
            else
            	throw new DSCmdException(ee, 2);
        }
        
        // Only DSCmdException leaves this block. Any other failure in getBATMaxSize is just
        // logged, and the volume is created without the size check.
        try{
            maxSize = device.getBATMaxSize(bas.getBASUid(), 0L);
            // When the requested size is larger than what the new BAS can hold, the BAS is
            // removed, but only if it holds no BAT. The removal is retried every 250 ms for as
            // long as delMe fails with status 1. Any other status ends the retry, and the size
            // error below is thrown all the same.
            if (maxSize < vvSize) {
            	if(bas.getBelongBAT().size() == 0)
    			{
    				boolean reTry = false;
    				do
    				{
    					reTry = false;
    					try
    					{
			            	bas.delMe();
    					}
    					catch(EIException ei)
    					{
    						ei.printStackTrace();
    						if(ei.status == 1)
    						{
    							reTry = true;
    							Thread.sleep(250);
    						}
    						else
    							break;
    					}			
    				}while(reTry);
    			}
            	
            	// The placeholder is replaced with the formatted maximum size. The error carries
            	// 35 and stage code 3.
            	throw new DSCmdException(35, 3, "The virtual volume size can not exceed the available size(#AVAILABLE#).".replaceAll("#AVAILABLE#", Tool.getSizeUnitString(maxSize)));
            }
        }  catch (DSCmdException dsEx) {
           throw dsEx;
        }  catch (Exception ex) {
           Tool.printDebugMsg("Get VV max size ", ex);
        }
        
        Tool.printDebugMsg("Create VV, bas " + bas.getBASIdString());
        try {
            // Creates the volume in the new BAS with the requested size and name. Polling
            // continues every 250 ms until the BAT is no longer creating or deleting; an interrupt
            // is only logged.
            vv = device.createAndGetBAT(bas.getBASUid(), 0L, vvSize, vvName);
            Tool.printDebugMsg("VV operation status " + vv);
            while (vv.isCreatingOrDeleting()) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {	
                        e.printStackTrace();
                    }
                device.updateBAT(vv, false);
                    Tool.printDebugMsg("VV operation status " + vv);
            }
            
            // Activation happens only after the BAT finished creating. The VV is then tagged with
            // the pool id string.
            device.setBASActive(bas.getSASUid(), bas.getBASUid(), 0L, purgeId);     
            vv.setAttribute(dataServiceCode.virtualObjAttribute[6], pool.getSASIdString());
        }catch (Exception ee) {
            Tool.printDebugMsg("Create VV exception ", ee);
            if(ee instanceof EIException && ((EIException)ee).status == 1)
            	throw new DSCmdException(((EIException)ee).opcode, 1);
            
            throw new DSCmdException(ee, 4);
        }
        
        long VVUid = vv.getBATUid();
        try {
            Tool.printDebugMsg("Create BAS for snapshot ");
            // The 64-bit VV uid is split into two ints: the int cast keeps the low 32 bits, and
            // the shift by 32 gives the high 32 bits. For example, uid 0x0000000500000007 becomes
            // 7 and 5.
            basForVSnapshot = device.createAndGetBAS(pool.getSASUid(), (int) VVUid, (int)(VVUid >> 32) , 9, device.getMaxBATPerBAS());
            // Unlike the first polling loop, this one checks the state before sleeping, so an
            // already-created BAS skips the wait.
            while (true) {
                if (basForVSnapshot.getCreateDeletState() != 0)
                    break;
                Thread.sleep(1000);
                device.updateBAS(basForVSnapshot, false);
                Tool.printDebugMsg("Polling create BAS for snapshot ");
            }
            
            // The snapshot BAS gets the reversed local priority and the max ratio, with no
            // non-empty check and no optimal distribution.
            if(isSupportTiering)
            {
                java.util.ArrayList<dataServiceCode.TierValueEntry> maxRatio = DataServiceDatabase.getMaxTierRatioList(false);
                Tool.printDebugMsg("setTierPriority " + basForVSnapshot.getBASIdString()+ ", "+ DataServiceDatabase.getReverseTierLocalPriority());
                basForVSnapshot.setTierPriority(DataServiceDatabase.getReverseTierLocalPriority());
                Tool.printDebugMsg("setTierMaximumOccupiedSpace " + basForVSnapshot.getBASIdString()+ ", "+ maxRatio);
                basForVSnapshot.setTierMaximumOccupiedSpace(maxRatio);
            }
        } catch (Exception ee) {
            Tool.printDebugMsg("Create VV", ee);
            if(ee instanceof EIException && ((EIException)ee).status == 1)
            	throw new DSCmdException(((EIException)ee).opcode, 1);
            
            throw new DSCmdException(ee, 4);
        }
        
        // The same prune value is used by takeSnapshot when it creates a schedule.
        int purgeValue = 4233600;
        // Replaces any existing backups with one prune-only schedule. The schedule is sent to the
        // device only when no BAT operation is running on the BAS; otherwise it stays in the local
        // backups list.
        if(basForVSnapshot.device.isSnapshotSchedulingSupported())
        { 
        	// set prune constraint 
            BackupSchedule purgeOnly = BackupSchedule.createEmpty();
            purgeOnly.setPruneOnly(purgeValue,0); 
            basForVSnapshot.backups.clear();
            basForVSnapshot.backups.add(purgeOnly);
            if(!basForVSnapshot.isBATOpInProgress())
            {
            	try{
            		basForVSnapshot.device.setBackupSchedule(basForVSnapshot);
            	} catch (Exception ee) {
            		Tool.printDebugMsg("",ee); 
            		throw new DSCmdException(ee, 5);
            	}
            }
        }
        //Polling create Snapshot 
        Tool.printDebugMsg("Polling create Snapshot ");     
        try {
        	// Creates the first snapshot BAT in the snapshot BAS. It then polls every 250 ms,
        	// logging the status map and completion percentage, until creation or deletion ends.
        	virtualSnapshot = device.createAndGetBAT(basForVSnapshot.getBASUid(), 0L, 0L);                  
            Tool.printDebugMsg("Snapshot operation status " + virtualSnapshot.getOperationStatusMap());
            Tool.printDebugMsg("Snapshot create percentage " + virtualSnapshot.getOperationCompletionPercentage());
            while (virtualSnapshot.isCreatingOrDeleting()) {
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {	
                        e.printStackTrace();
                    }
                device.updateBAT(virtualSnapshot, false);
                    Tool.printDebugMsg("Snapshot operation status " + virtualSnapshot.getOperationStatusMap());
                    Tool.printDebugMsg("Snapshot create percentage " + virtualSnapshot.getOperationCompletionPercentage());
            }
        }catch (Exception ee) {
            Tool.printDebugMsg("Create SI exception ", ee);
            if(ee instanceof EIException && ((EIException)ee).status == 1)
            	throw new DSCmdException(((EIException)ee).opcode, 1);
            
            throw new DSCmdException(ee, 4);
        }
 
        //setMinumuVVSize
        try {
        	// Done last, on the VV's BAS, so a failure here (code 6) comes after the volume and
        	// its snapshot already exist.
        	Tool.printDebugMsg("setMinVirtualVolumeSize " + minSize);
        	bas.setMinVirtualVolumeSize(minSize, vv);
        } catch (Exception ee) {
            Tool.printDebugMsg("",ee);
            throw new DSCmdException(ee, 6);
        }
        
        return vv;
    }
    
    /**
     * For each BAT in batList, finds or creates its snapshot BAS, makes sure a BAT slot is ready,
     * and reads a purge id. Then it locks every volume, activates each snapshot BAS, and unlocks
     * in finally. The four arrays are indexed like batList and carry per-volume state between the
     * passes.
     */
    public static void takeSnapshot(ArrayList batList, boolean isSupportTiering) throws DSCmdException{
        Tool.printDebugMsg("vvList " + batList);
        int[] purgeId = new int[batList.size()];
        BAS[] basForSI = new BAS[batList.size()];
        byte[][] retVol1 = new byte[batList.size()][];
        
        boolean []createSI = new boolean[batList.size()];
        for(int i=0;i<batList.size();i++){
            BAT vv = (BAT) batList.get(i);
            BAS bas = null;               
            // Reuses the first snapshot BAS of the volume if there is one; otherwise one is
            // created below, keyed by the volume uid halves.
            java.util.ArrayList belongBASs = vv.getBelongBASForVirtualSnapshot();                
            if(belongBASs.size()!=0)
            	bas = (BAS) belongBASs.get(0);            	
            
            Tool.printDebugMsg("bas " + bas);
            long VVUid = vv.getBATUid();
            if(bas==null){
            	try {
            		bas = vv.device.createAndGetBAS(vv.getSASUid(), (int) VVUid, (int)(VVUid >> 32) , 9, vv.device.getMaxBATPerBAS());
            		// Polls every 250 ms until the create/delete state is nonzero. A failure
            		// during creation uses stage code 11.
            		while(bas.getCreateDeletState() == 0){
            			Thread.sleep(250);
            			bas.device.updateBAS(bas, false);
            		}  
            	} catch (Exception ee) {
            		Tool.printDebugMsg("create bas ", ee);
            		if(ee instanceof EIException && ((EIException)ee).status == 1)
                    	throw new DSCmdException(((EIException)ee).opcode, 1);
            		
                    throw new DSCmdException(ee,  11);
                }
            }
            
            // A nonzero result from completeBASTierAttribute is only logged, and the snapshot
            // proceeds.
            if(isSupportTiering==true ){
            	if(bas!=null){
        			if(completeBASTierAttribute(bas)!=0)
                                Tool.printDebugMsg("basForSI " + bas.getBASIdString() + ", completeBASTierAttribute fail ");
        		}
            }
            
            basForSI[i] = bas;
            // Counted before any BAT is created here. For example, with a maximum of 4 and 2 BATs,
            // a BAT is created, and createSI becomes true since 3 ≤ 4. When the BAS is full and
            // has no inactive BAT, neither branch runs and createSI stays false.
            int batCnt = bas.getBelongBAT().size();
            if(bas.getNonActBAT().size() == 0 && batCnt < bas.getMaximumNumOfBAT()){
            	try {
                    Device device = bas.device;
                    BAT virtualSnapshot = device.createAndGetBAT(bas.getBASUid(), 0L);      
                    while (virtualSnapshot.isCreatingOrDeleting()) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {	
                            e.printStackTrace();
                        }
                        virtualSnapshot.device.updateBAT(virtualSnapshot, false);
                        Tool.printDebugMsg("bat create percentage " + virtualSnapshot.getOperationStatus());
					} 
                    createSI[i] = batCnt + 1 <= bas.getMaximumNumOfBAT();
                } catch (Exception ee) {
                    Tool.printDebugMsg("create SI exception ", ee);
                    if(ee instanceof EIException && ((EIException)ee).status == 1)
                    	throw new DSCmdException(((EIException)ee).opcode, 1);
                    
                    throw new DSCmdException(ee, 12);
                }
            }else if(bas.getNonActBAT().size() > 0)
            	createSI[i] = batCnt + 1 <= bas.getMaximumNumOfBAT();
            
             try {
            	// A purge id is read only for product level 2 with no BAT operation in progress.
            	// If the BAS has no schedule, a prune-only one is created and sent first; the uid
            	// of the first schedule becomes the purge id. Any exception leaves the purge id at
            	// 0 without stopping the loop.
            	if(vv.device.getSnapshotProductLevel() == 2)
        		{
            		if(!bas.isBATOpInProgress())
            		{
                	   ArrayList backs = vv.device.getBackupSchedule(bas); 
                	   BackupSchedule sche = null;
                	   if(backs.size() == 0)
            		   {
            		       BackupSchedule backup = BackupSchedule.createEmpty();
            		       backup.setPruneOnly(4233600,0);
            		       bas.backups.clear();
            		       bas.backups.add(backup);            		
            		       Tool.printDebugMsg("Set purge policy ...");
            		       vv.device.setBackupSchedule(bas);
            		   }	
                	   
                	   sche = (BackupSchedule) vv.device.getBackupSchedule(bas).get(0);
                       purgeId[i] = sche.uid;  
            		}
        		}
             }
            catch(Exception ex){
            	Tool.printDebugMsg("can't get purgeId!!!",ex);
            	purgeId[i] = 0;
            }
            
            // Creates a further snapshot BAT when the slot check above allowed it. Failures use
            // stage code 12, as in the first creation.
            if(basForSI[i] != null && createSI[i]){ 
            	try 
            	{
            		Device device = basForSI[i].device;
            		BAT virtualSnapshot = device.createAndGetBAT(basForSI[i].getBASUid(), 0L);      
                	
            		while (virtualSnapshot.isCreatingOrDeleting()) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {	
                            e.printStackTrace();
                        }
                        virtualSnapshot.device.updateBAT(virtualSnapshot, false);
                        Tool.printDebugMsg("bat create percentage " + virtualSnapshot.getOperationStatus());
					}            
            	} catch (Exception ee) {
            		Tool.printDebugMsg("create SI exception ", ee);
            		if(ee instanceof EIException && ((EIException)ee).status == 1)
            			throw new DSCmdException(((EIException)ee).opcode, 1);
            		
            		throw new DSCmdException(ee,  12);
            	}
            }
        }
        
        // The lock goes through the snapshot BAS uid and the volume uid halves. The returned
        // handle is kept per index for the unlock in finally.
        try {
            for(int i=0;i<batList.size();i++){
            	BAT vv = (BAT) batList.get(i);
                if(basForSI[i]!=null)
                	retVol1[i] = lockVolume(vv.device, basForSI[i].getBASUid(), (int) vv.getBATUid(), (int)(vv.getBATUid() >> 32)); 
            }
        
            // Activation runs as a separate pass after all locks are in place. If a lock or an
            // activation throws, the volumes already locked are unlocked all the same.
            for(int i=0;i<basForSI.length;i++){
                // A failed activation throws with code 13, so the remaining BASes stay inactive.
                // The finally block still unlocks every volume that was locked.
                if(basForSI[i] != null){
                    try{
                        Tool.printDebugMsg("Take a snapshot of source volume...");
                        basForSI[i].device.setBASActive(basForSI[i].getSASUid(), basForSI[i].getBASUid(), 0L, purgeId[i]);
                    }catch(Exception ee){
                        Tool.printDebugMsg("Activate exception ", ee);
                        if(ee instanceof EIException && ((EIException)ee).status == 1)
                        	throw new DSCmdException(((EIException)ee).opcode, 1);
                    
                        throw new DSCmdException(ee, 13);
                    }
                }
            }
        } finally {
            // unlock the source volumes that were locked
            for(int i=0;i<batList.size();i++){
            	BAT vv = (BAT) batList.get(i);
                BAS ownBAS = vv.getOwnBAS();
                if(retVol1[i] != null)
                	unlockVolume(vv.device, ownBAS.getBASUid(), (int) vv.getBATUid(), (int)(vv.getBATUid() >> 32), retVol1[i]);
            }
        }
    }
    
    // if the tier attribute of bas is not set, set the same attribute as its owner VV
    public static int completeBASTierAttribute(BAS bas)
    {
    	// Returns 0 on success or when the BAS kind is not handled, -1 for a null bas, -2 on an
    	// exception, -3 when the priority write fails, and -4 when the max-ratio write fails. A
    	// later failure overwrites an earlier code, so -3 followed by -4 returns -4.
    	int ret = 0;
        SAS pool = null;
    	if(bas != null)
    	{
    		pool = bas.getOwnSAS();
    	}

        // Only the listed BAS kinds with an owning pool are completed; every other BAS returns 0
        // untouched.
        if(bas != null && pool != null && (bas.isBASForVirtualVolume() || bas.isBASForVirtualSnapshot() || bas.isBASForVVCreateSAS() 
        		|| bas.isRemoveBASForVVCreaateSAS() || bas.isBASForVolPairAsync() || bas.isBASForAsyncTakeSI()))
        {
        	// basForVV defaults to bas itself. The branches below redirect it to the BAS of the
        	// related volume, and type only labels the log lines.
        	BAS basForVV = bas;
        	String type = "BasForVV";
        	if(bas.isBASForVirtualSnapshot() || bas.isBASForVolPairAsync() || bas.isBASForAsyncTakeSI())
        	{
        		BAT vv = (BAT) bas.getOwnVV();
        		if(vv != null)
        			basForVV = vv.getOwnBAS();
        		
        		if(bas.isBASForVirtualSnapshot())
        			type = "BasForSI";
        		if(bas.isBASForVolPairAsync())
        			type = "BasForVolPairAsync";
        		if(bas.isBASForAsyncTakeSI())
        			type = "BasForAsyncTakeSI";
        	}
        	
        	if(bas.isBASForVVCreateSAS())
        	{
        		if(bas.getVVForCreateSASAttribute() != null && bas.getVVForCreateSASAttribute().length() > 0)
        		{
        			// The attribute is parsed as hexadecimal, so "1a" gives uid 26. This parse
        			// sits outside the try, so a malformed value throws NumberFormatException out
        			// of this method.
        			long vvUid = Long.parseLong(bas.getVVForCreateSASAttribute(), 16);
        			BAT vv = (BAT) bas.device.getBATObject(vvUid);
        			if(vv != null && vv.device.uid == bas.device.uid)
        			{
        				basForVV = vv.getOwnBAS();
        			}
        		}

        		type = "BasForCreateSC";
        	}
        	
        	if(bas.isRemoveBASForVVCreaateSAS())
        	{
        		if(bas.getBelongBAT().size() != 0)
        		{
        			BAT rBatForSC = (BAT) bas.getBelongBAT().get(0);
        			if(rBatForSC.getSrcBASForVVAttribute() != null && rBatForSC.getSrcBASForVVAttribute().length() > 0)
        			{
        				// Uses the source BAS named, in hex, by the first BAT's attribute, but
        				// only when it is on the same device.
        				long basUid = Long.parseLong(rBatForSC.getSrcBASForVVAttribute(), 16);
        				BAS tmpBAS = bas.device.getBASObject(basUid);
        				if(tmpBAS != null && tmpBAS.device.uid == bas.device.uid)
        					basForVV = tmpBAS;
        			}
        		}
        		
        		type = "RemoteBasForCreateSC";
        	}
        	

        	if(basForVV != null)
        	{
        		// The returned value is discarded; the same call is repeated at the
        		// setOptTierRatioList line.
        		basForVV.getTierOptimalDistribution();
        		try{
	        		// Both lists hold distinct tier numbers present in the pool's priority list
	        		// but missing from the BAS.
	        		ArrayList priorityNeedToAdd = getTierPriorityNeedToAdd(pool, bas);
	        		ArrayList maxRatioNeedToAdd = getTierMaxRatioNeedToAdd(pool, bas);
	        		Tool.printDebugMsg(type + " " + bas.getBASIdString() + " completeBASTierAttribute, priorityNeedToAdd " + priorityNeedToAdd +", maxRatioNeedToAdd " + maxRatioNeedToAdd);
	        		DataServiceDatabase.setOptTierRatioList(basForVV.getTierOptimalDistribution(), bas.getTierMaximumOccupiedSpace());
	        		Iterator i = priorityNeedToAdd.iterator();
	        		ArrayList<dataServiceCode.TierValueEntry> localPriority = DataServiceDatabase.getTierLocalPriority(false);
	                while(i.hasNext())
	                {
	                	// A missing tier not already in the local priority list is appended with
	                	// value 255 minus the tier, so tier 2 gets 253.
	                	int tier = ((Integer)i.next()).intValue();
	                	boolean found = false;
	                	for (int k = 0;k < localPriority.size();k ++){
	                        if(localPriority.get(k).getTier() == tier){
	                        	found = true;
	                        	break;
	                        }
	                	}
	                	if(!found)
	                		localPriority.add(new dataServiceCode.TierValueEntry(tier, 255-tier));
	                }
	                
	                // Keeps each entry's tier but takes the value of its mirror entry. For
	                // example, [(1,254),(2,253),(3,252)] becomes [(1,252),(2,253),(3,254)].
	                if(bas.isBASForVirtualSnapshot()){
	                	ArrayList<dataServiceCode.TierValueEntry> reserveLocalPriority = new ArrayList<dataServiceCode.TierValueEntry>();

	                    for (int j = 0; j < localPriority.size(); j++){
	                        int k = localPriority.size() - 1 - j;
	                        reserveLocalPriority.add(new dataServiceCode.TierValueEntry(localPriority.get(j).getTier(), localPriority.get(k).getValue()));
	                    }
	                    
	                    // The priority is written only if some tier was missing, so a BAS that
	                    // already has every pool tier is left alone.
	                    if(reserveLocalPriority.size() > 0 && priorityNeedToAdd.size() > 0)
	        		    {
	        		    	Tool.printDebugMsg(type + bas.getBASIdString() + " completeBASTierAttribute, reserveLocalPriority " + reserveLocalPriority);
	        		    	if(!bas.setTierPriority(reserveLocalPriority))
	                        {
	        		    		Tool.printDebugMsg(type + " " + bas.getBASIdString()  +", setTierPriority fail ");
	                            ret = -3;
	                        }
	        		    }
	                }
	                else if(localPriority.size() > 0 && priorityNeedToAdd.size() > 0)
	        		{
	        			Tool.printDebugMsg(type + bas.getBASIdString() + " completeBASTierAttribute, localPriority " + localPriority);
	        		    if(!bas.setTierPriority(localPriority))
	                    {
	        		    	Tool.printDebugMsg(type + " " + bas.getBASIdString()  +", setTierPriority fail ");
	                        ret = -3;
	                    }
	        		}
	                
	                java.util.ArrayList<dataServiceCode.TierValueEntry> maxRatio = DataServiceDatabase.getMaxTierRatioList(false);
	                i = maxRatioNeedToAdd.iterator();

	                while(i.hasNext())
	                {
	                	int tier = ((Integer)i.next()).intValue();
	                	// Each missing tier is appended with value 100 unless an equal (tier, 100)
	                	// entry is already present.
	                	if(!maxRatio.contains(new dataServiceCode.TierValueEntry(tier, 100)))
	                		maxRatio.add(new dataServiceCode.TierValueEntry(tier, 100));
	                }
	                
	                // As with the priority, the max ratio is written only when at least one tier
	                // was missing.
	                if(maxRatio.size() > 0 && maxRatioNeedToAdd.size() > 0)
	        		{
	                	Tool.printDebugMsg(type +  bas.getBASIdString() + " completeBASTierAttribute, maxRatio " + maxRatio);
	        		    if(!bas.setTierMaximumOccupiedSpace(maxRatio))
	                    {
	        		    	Tool.printDebugMsg(type + " " + bas.getBASIdString() +", setTierMaximumOccupiedSpace fail ");
	                        ret = -4;
	                    }
	        		}
        		}
        		catch(Exception ex)
        		{
        			Tool.printDebugMsg(type + " " + bas.getBASIdString() +", setTierPriority/setTierMaximumOccupiedSpace exception ", ex);
        			ret = -2;
        		}
        		
        	}
        }
        
        if(bas == null)
        	ret = -1;
    	
    	return ret;
    }
    
    /**
     * Compares the pool's tier priority list with the BAS's priority. The missing entries are
     * reduced to distinct tier numbers, in order of first appearance.
     */
    private static ArrayList getTierPriorityNeedToAdd(SAS pool, BAS bas){
    	ArrayList ret = new ArrayList();
    	java.util.ArrayList<dataServiceCode.TierValueEntry> globalPriority = pool.getTierPriority();	
        java.util.ArrayList<dataServiceCode.TierValueEntry> priorityNeedToAdd = DataServiceDatabase.getOriEntryNotInNewList(globalPriority, bas.getTierPriority());
        Iterator i = priorityNeedToAdd.iterator();
        while(i.hasNext())
        {
        	dataServiceCode.TierValueEntry entry = (dataServiceCode.TierValueEntry)i.next();
        	if (!ret.contains(entry.getTier()))
        		ret.add(entry.getTier());
        }
    	
    	return ret;
    }

    /**
     * The reference list is again the pool's tier priority. Its entries absent from the BAS's
     * maximum-occupied-space list are reduced to distinct tier numbers.
     */
    private static ArrayList getTierMaxRatioNeedToAdd(SAS pool, BAS bas){
    	ArrayList ret = new ArrayList();
    	java.util.ArrayList<dataServiceCode.TierValueEntry> globalPriority = pool.getTierPriority();	
        java.util.ArrayList<dataServiceCode.TierValueEntry> maxNeedToAdd = DataServiceDatabase.getOriEntryNotInNewList(globalPriority, bas.getTierMaximumOccupiedSpace());
        Iterator i = maxNeedToAdd.iterator();
        while(i.hasNext())
        {
        	dataServiceCode.TierValueEntry entry = (dataServiceCode.TierValueEntry)i.next();
        	if (!ret.contains(entry.getTier()))
        		ret.add(entry.getTier());
        }
    	
    	return ret;
    }  
    
    
    /**
     * Locks the host LUN only when basId resolves to a BAS or an SMS on the device. The returned
     * handle is what unlockVolume expects as retVol.
     */
    public static byte[] lockVolume(Device device, long basId, int ldlvId, int ldTag) throws DSCmdException{
        byte[] retVol = null;
        SnapshotCmd snap_cmd = new SnapshotCmd(device.getAgent());
        
        try{
        	BAS bas = device.getBASObject(basId);
                SMS sms = device.getSMSObject(basId);
        	if(bas != null || sms != null)
        		retVol = snap_cmd.lockHostLunByBAS(basId, ldlvId, ldTag, 1);
        	if(retVol == null)
        		throw new DSCmdException(37, 22);
        }catch(SnapshotException sEx){
        	Tool.printDebugMsg("Flush exception ", sEx);
        	// A SnapshotException whose status is outside these four values is 27, as any other
        	// exception.
        	if(sEx.status == 65534)
        		throw new DSCmdException(37, 23);
        	if(sEx.status == 65533)
                    throw new DSCmdException(37, 24);
        	if(sEx.status == 65532)
                    throw new DSCmdException(37, 25);
        	if(sEx.status == 65531)
                    throw new DSCmdException(37, 26);
        	throw new DSCmdException(37, 27);
        }catch(DBFlushException ex){
        	// DBFlushException maps to 21, AgentException to 24, and any other exception to 27,
        	// all with 37.
        	Tool.printDebugMsg("Flush exception ", ex);
        	throw new DSCmdException(37, 21);
        }catch (Exception ex) {
        	Tool.printDebugMsg("lockVolume exception ", ex);
        	if(ex instanceof AgentException)
        		throw new DSCmdException(37, 24);
        	throw new DSCmdException(37, 27);
        }
        
        return retVol;
    }
    
    /**
     * Uses the same status mapping as lockVolume. Nothing is unlocked when basId resolves to
     * neither a BAS nor an SMS.
     */
    public static void unlockVolume(Device device, long basId, int ldlvId, int ld_tag, byte[] retVol) throws DSCmdException{
        try{
            SnapshotCmd snap_cmd = new SnapshotCmd(device.getAgent());
            Tool.printDebugMsg("Unlock volume ...");
            BAS bas = device.getBASObject(basId);
            SMS sms = device.getSMSObject(basId);
            if(bas != null || sms != null)
            	snap_cmd.unLockHostLunByBAS(basId, ldlvId, ld_tag, retVol);
        }catch(SnapshotException sEx){
            Tool.printDebugMsg("Flush exception ", sEx);
            if(sEx.status == 65534)
                throw new DSCmdException(37, 23);
            if(sEx.status == 65533)
                throw new DSCmdException(37, 24);
            if(sEx.status == 65532)
                throw new DSCmdException(37, 25);
            if(sEx.status == 65531)
                throw new DSCmdException(37, 26);
            throw new DSCmdException(37, 27);
        }catch(DBFlushException ex){
            Tool.printDebugMsg("Flush exception ", ex);
            throw new DSCmdException(37, 21);
        }catch (Exception ex) {
            // The log text reads "lockVolume" even though this is the unlock path.
            Tool.printDebugMsg("lockVolume exception ", ex);
            if(ex instanceof AgentException)
                throw new DSCmdException(37, 24);
            throw new DSCmdException(37, 27);
        }
    }
}
