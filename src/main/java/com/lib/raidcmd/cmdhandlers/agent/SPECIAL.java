/*
 * Implements a command whose one sub-command, mainPair, reads pair records from ./dat/recover/ and
 * remaps each listed target volume on its target device. execute splits the parameters and
 * dispatches to mainPair2, which asks the external verifylb.exe helper (through getMapTargetInfo)
 * which targets need mapping, groups them by device, unassigns and default-maps each volume,
 * triggers a rescan and deletes the record file. With -daemon the pass repeats until the ".4" stop
 * file asks it to end. mainPair is a variant that works through an in-band agent. execute must run
 * first, since it sets the shared g_raidcmd.
 */
package com.lib.raidcmd.cmdhandlers.agent;

import jalterix.Agent;
import jalterix.Device;
import jalterix.data.SnapVol;
import jalterix.dataService.SMP;
import jalterix.snapshot.SnapshotCmd;

import com.lib.raidcmd.ICommand;
import com.lib.raidcmd.RaidCmd;
import com.lib.raidcmd.cmdhandlers.RAIDlib.RaidToolLib;
import com.lib.raidcmd.cmdhandlers.RAIDlib.RaidToolLibVirtual;
import com.lib.raidcmd.cmdhandlers.misc.StdOutput;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SPECIAL implements ICommand{
    /**
     * Output helper copied from the RaidCmd passed to execute on each call.
     */
    StdOutput stdOP;
	/**
	 * Set by execute; printTime and getMapTargetInfo print through it, so both rely on execute
	 * having run first (printTime returns silently while it is null).
	 */
	RaidCmd g_raidcmd = null;

	@Override
	public int execute(RaidCmd raidcmd, String strParams) {
		stdOP = raidcmd.stdOP;
		RaidToolLib.setRaidCmd(raidcmd);
		g_raidcmd = raidcmd;
		Pattern pat = Pattern.compile(RaidCmd.CmdPattern);
		// Tokens are counted in a first pass so the array can be sized exactly, then filled in a
		// second pass over the same input, including the same appended space.
		Matcher mat = pat.matcher(strParams + " ");
		
		int len = 0;
		while (mat.find()) {
			len++;
		}
		String[] arrayParms = new String[len];
		
		mat.reset();
		mat = pat.matcher(strParams + " ");
		
		int n = 0;
		while (mat.find()) {
			arrayParms[n] = mat.group().trim();
			
			// strip surrounding quotes
			if (arrayParms[n].startsWith("\"") &&
				arrayParms[n].endsWith("\"")) {
				// A token wrapped in double quotes loses them, so "a b" becomes a b.
				arrayParms[n] = arrayParms[n].substring(1, arrayParms[n].length()-1);
			}
			n++;
		}
		
		// No tokens at all means the sub-command is missing.
		if (arrayParms.length < 1) {
			return RaidToolLib.IncompleteCmd(raidcmd);
		}
		
		try {
			
			String obj = arrayParms[0];
			
			// The sub-command is matched case-insensitively, and the whole array, including the
			// sub-command at index 0, is passed on, so index 1 holds the optional flag.
			if (obj.equalsIgnoreCase("mainPair")) {
		       		return mainPair2(raidcmd, arrayParms);
			}
			return RaidToolLib.invalidParamter(raidcmd, obj);
		} catch (Exception e) {
			return RaidToolLib.EIException(raidcmd);
		}
	}


	/**
	 * Left-pads with zeros to 16 characters; a longer string is returned unchanged, e.g. "1f"
	 * becomes "000000000000001f".
	 */
	String normalize16(String v)
	{
		while (v.length()<16)
			v="0"+v;
		return v;
	}
	/**
	 * Connects to a local agent, reads every record file, and for each record whose source volume
	 * is not among the master volumes, unassigns the target volume and maps it again with the
	 * record's host. The record file is then deleted. Accepts "mainPair" plus an optional
	 * "-daemon"; any other second token, or a third token, is rejected.
	 */
	public int mainPair(RaidCmd raidcmd, String[] arrayParms) 
        throws Exception {
       	if (arrayParms.length < 1) {
           	return RaidToolLib.noRequiredParamter(raidcmd);
       	}
       
       	// check if too many parameters
       	if (arrayParms.length > 2) {
           	return RaidToolLib.invalidParamter(raidcmd, arrayParms[2]);
       	}
       
       	// run once unless -daemon is given
       	boolean RunAsDaemon = false;
       
       	// get daemon flag if given
       	if (arrayParms.length == 2) {
		   if (arrayParms[1].equalsIgnoreCase("-daemon")) {
                       	RunAsDaemon = true;
               } else {
                   	// invalid parameter
                   	return RaidToolLib.invalidParamter(raidcmd, arrayParms[1]);
                }
       	}

		checkIfStop(".4", true); // remove a stop file left over from an earlier run
       	boolean running = true;
		while (running) {
		File dir = null;
		 try {
			dir = new File("./dat/recover/");
		 } catch (Exception ex)
		 {
			dir = null;
		 }
		Agent agent=null;
		try {
			try {
			// Port 58632 is tried first; only an IOException falls back to 58630, and a second
			// failure reaches the outer catch, which reports a retry.
			agent = new Agent("127.0.0.1", 58632, (byte) 4, false, false, false);
			} catch (IOException ie)
		   {

			agent = new Agent("127.0.0.1", 58630, (byte) 4, false, false, false);

		   }
		   if (dir == null || (!dir.exists())) {
			raidcmd.println("recover file not exist!");
		   } else if (agent == null) {
			raidcmd.println("In-band Agent not exist!");
		  } else {
			agent.login();
			agent.getAllComm();
			// The pass does work only when the agent reports at least one device. The port chosen
			// for new Device connections follows the agent's SSL flag.
			if (agent.devices.size() != 0) {
			int port = agent.useSSL ? 58630 : 58632;
			
			ArrayList<pairInfo> InfoList = new ArrayList<pairInfo>();
			 File file = null;

		
			// Lists the RaidToolLib pool devices for diagnostics only; nothing below uses this
			// loop.
			for (int i = 0; i < RaidToolLib.getDeviceCount(); i++) {
				Device dev = (Device) RaidToolLib.getDevicePool().get(i);
				int uid = dev.uid;
				raidcmd.println("pool device=" + Long.toHexString(uid));
			}
			

			// Each record is the first line of its file: five or six space-separated hex fields
			// giving source volume, target volume, pair ID, source device, target device and
			// optional host. A record with fewer than five fields throws, and the outer catch ends
			// this pass.
			String[] filenames = dir.list();
			for (int i = 0; i < filenames.length; i++) {
				file = new File("./dat/recover/" + filenames[i]);
				BufferedReader buf = new BufferedReader(new FileReader(file));
				String line = buf.readLine();
				buf.close();
				
				String[] vals = line.split(" ");
				pairInfo d = new pairInfo(vals[0], vals[1], vals[2], vals[3], vals[4], vals.length==6?vals[5]:"");
				InfoList.add(d);
				file = null;
			} 
			for (int i =0; i < InfoList.size(); i++)
			{
				raidcmd.println("vvid from file:" + Long.toHexString(InfoList.get(i).SourceVolID));
			}
			// check vvid realloced
			ArrayList<SnapVol> SnapVolListTmp = new ArrayList<SnapVol>();
			ArrayList<SnapVol> SnapVolList = new ArrayList<SnapVol>();
			boolean volsRead = true;

			try {
				raidcmd.println("Get Volume");
				SnapshotCmd  snapcmd= new SnapshotCmd(agent);
				// If reading volumes fails, the pass skips all comparison and remapping but still
				// logs out below.
				SnapVolListTmp = snapcmd.getVols2();
			} catch (Exception e) {
				raidcmd.println("Get Volume Failed!");
				volsRead = false;
			}

			if (volsRead) {
			// keep master volumes only
			for (int i = 0; i < SnapVolListTmp.size(); i++) {
				// Only volumes of type 1 are kept for the comparison.
				if (SnapVolListTmp.get(i).getVolType() == 1) {
					SnapVolList.add(SnapVolListTmp.get(i));
				}
			}

			for (int idx = 0; idx <SnapVolList.size(); idx++)
			{
				raidcmd.println("vvid from vol:"+Long.toHexString(SnapVolList.get(idx).getUId()));
			}
			boolean found=false;
			for (int idx =0; idx < InfoList.size(); idx++)
			{
				pairInfo pairinfo = InfoList.get(idx);
				found = false;
				raidcmd.println("Comparing...");
				for (int j = 0; j < SnapVolList.size(); j++)
				{
					// IDs are compared as longs; a record is remapped only when no kept volume has
					// its source volume ID.
					if (SnapVolList.get(j).getUId() == pairinfo.SourceVolID)
					{
						found = true;
						break;
					}
				}
				if (! found)
				{
					long tarvvid = pairinfo.TargetVolID;
					String pairid = Long.toHexString(pairinfo.PaireID).toUpperCase();
					String host = pairinfo.hostID;
					// get target
					Device tarDev = null;
					// The target is found by matching the record's TargetDev against each agent
					// device uid, and a fresh Device is opened on the agent's IP with the port
					// chosen above.
					for (int dx = 0; dx < agent.devices.size(); dx++) {
                                                Device dev = (Device) agent.devices.get(dx);
						raidcmd.println("tarDev uid"+pairinfo.TargetDev+" agentuid="+dev.uid);
						if (dev.uid == pairinfo.TargetDev)
                                                {
                             			tarDev = new Device(agent.ip, port, dev.uid, dev.deviceID, (byte) 4, agent.useSSL, false,false); 
						break;
						}
						}
						if (tarDev == null) {
							raidcmd.println("srcDev or tarDev disconnect."); 
							// With no matching device the record file is left in place, so a
							// daemon run retries it on the next pass.
							RaidToolLib.Fail(raidcmd, "Target Device not connected.");
						} else {
							try {
							// Initialisation errors are ignored so that the unassign and mapping
							// are still tried.
							tarDev.initControllerPagesData();
							tarDev.initAllChannels();
							tarDev.initObjInterfaceIdentifierCode();
							tarDev.initAllSASAndBASAndBAT();
						} catch(Exception e) {
						}

						try {
							 // unmap target
							raidcmd.println("unassignVV");
							// The target volume is unassigned first, then host LUNs and media
							// extents are reloaded before the default map is created with the
							// record's host.
							RaidToolLibVirtual.unassignVV(tarDev, tarvvid, false);
							if (tarDev != null ) {
								raidcmd.println("Map target");

		                                                   	try {
                                                                                tarDev.initAllHostLuns();
									tarDev.initAllMediaExtentId();
                                                                        } catch(Exception e) {
                                                                        }
                                                                        RaidToolLib.createDefaultMap(tarDev, tarvvid, host);
									tarDev.forceClose();
								}
											
						} catch (Exception ex)
						{
						}
						// Deletion runs even when unassign or mapping threw, because that try
						// swallows its exception. The file name is the pair ID in uppercase hex
						// padded to 16 digits, e.g. 0x1f gives 000000000000001F.
						try {
							//delete
						raidcmd.println("Delete File");
						
							while (pairid.length()<16)
							pairid = "0"+pairid;

							raidcmd.println("File name = ./dat/recover/"+pairid);
							file = new File("./dat/recover/"+pairid);
							file.delete();						
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}

					}


				}
			} // end of compare
			}
		  }
		 }

		}catch (Exception ex)
			{
			raidcmd.println("exception occured, retry.");
			}
			// The agent session is closed after every pass, whether or not it succeeded.
			if (agent != null)
			{
				agent.logout();
				agent.close();
			}

       		if (RunAsDaemon==true) {
				raidcmd.println("Waiting 30Sec...");
				// Daemon mode waits up to 30 seconds between passes, checking the stop file once a
				// second so a stop request ends the loop within about a second.
				for (int slp =0; slp < 30; slp++)
				{
					if (checkIfStop(".4", false)) {running = false; break;}
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
           		}
			}else
			running = false;

        }

       	return RaidToolLib.Successful(raidcmd);
   }

	/**
	 * One parsed record; the constructor reads each field as hex, so a value too large for a
	 * signed long or int throws NumberFormatException.
	 */
	class pairInfo
	{
		public pairInfo(String s, String t, String p, String sd, String td, String h)
		{
			SourceVolID=Long.valueOf(s, 16);
			TargetVolID=Long.valueOf(t, 16);
			PaireID=Long.valueOf(p, 16);
			SrcDev=Integer.valueOf(sd, 16);
			TargetDev=Integer.valueOf(td, 16);
			hostID=h;
		}
		public long SourceVolID;
		public long TargetVolID;
		public long PaireID;
		public int SrcDev;
		public int TargetDev;
		public String hostID;
		/**
		 * Volume and pair IDs come back as 16-digit lowercase hex; device IDs come back unpadded.
		 */
		public String getSrcVolIDString()
		{
			return normalize16(Long.toHexString(SourceVolID));
		}
		public String getTargetVolIDString()
		{
			return normalize16(Long.toHexString(TargetVolID));
		}
		public String getSrcDevString()
		{
			return Integer.toHexString(SrcDev);
		}
		public String getTargetDevString()
		{
			return Integer.toHexString(TargetDev);
		}

		public String getPairIDString()
		{
			return normalize16(Long.toHexString(PaireID));
		}
		public String getHost()
		{
			return hostID;
		}

	}

       /**
        * Prefixes the message with the current local time as [HH:MM:SS], e.g. [09:05:03] Looping.
        */
       void printTime(String msg)
       {

               if (g_raidcmd==null)
                       return;
               Calendar Now = Calendar.getInstance();
               g_raidcmd.println(String.format("[%02d:%02d:%02d] ",Now.get(Calendar.HOUR_OF_DAY), Now.get(Calendar.MINUTE),Now.get(Calendar.SECOND))+msg);
       }
       void printTime()
       {
               printTime("");

       }


	/**
	 * Takes the same arguments as mainPair. Each pass reads the filtered record files, asks
	 * getMapTargetInfo which target volumes must be mapped, and processes them device by device.
	 * With -daemon it repeats about every 10 seconds until the stop file asks it to end; otherwise
	 * it runs once.
	 */
	public int mainPair2(RaidCmd raidcmd, String[] arrayParms)
        throws Exception {
       	if (arrayParms.length < 1) {
           	return RaidToolLib.noRequiredParamter(raidcmd);
       	}

       	// check if too many parameters
       	if (arrayParms.length > 2) {
           	return RaidToolLib.invalidParamter(raidcmd, arrayParms[2]);
       	}

       	// run once unless -daemon is given
       	boolean RunAsDaemon = false;

       	// get daemon flag if given
       	if (arrayParms.length == 2) {
		   if (arrayParms[1].equalsIgnoreCase("-daemon")) {
                       	RunAsDaemon = true;
               } else {
                   	// invalid parameter
                   	return RaidToolLib.invalidParamter(raidcmd, arrayParms[1]);
                }
       	}
		
		checkIfStop(".4", true); // remove a stop file left over from an earlier run
       	boolean running = true;
		while (running) {
			printTime("Looping");
		File dir = null;
		 try {
			dir = new File("./dat/recover/");
		 } catch (Exception ex)
		 {
			dir = null;
		 }

		try {
		
		   if (dir != null && dir.exists()) {			
			// Groups the targets of one device. VVIDList and PairIDList are parallel: entry j of
			// one belongs with entry j of the other, so both must be appended together.
			class TargetDev_VVID
			{
				int DeviceID;
				ArrayList<Long> VVIDList= new ArrayList<Long>();
				ArrayList<Long> PairIDList= new ArrayList<Long>();
				public TargetDev_VVID(int devid)
				{
					DeviceID=devid;
				}
				public void addVVID(long vvid)
				{
					VVIDList.add(vvid);
				}
				public void addPairID(long pairid)
				{
					PairIDList.add(pairid);
				}
				public int getDevID()
				{
					return DeviceID;
				}
				public ArrayList<Long> getVVIDList()
				{
					return VVIDList;
				}
				public ArrayList<Long> getPairIDList()
				{
					return PairIDList;
				}

				/**
				 * True when this group is for the given device ID.
				 */
				public boolean isContain(int devid)
				{
					if (DeviceID == devid)
						return true;
					return false;
				}
			}
			ArrayList<pairInfo> InfoList = new ArrayList<pairInfo>();
			 File file = null;

		
			for (int i = 0; i < RaidToolLib.getDeviceCount(); i++) {
				Device dev = (Device) RaidToolLib.getDevicePool().get(i);
				int uid = dev.uid;
				raidcmd.println("pool device=" + Long.toHexString(uid));
			}
			

			// Only names accepted by RaidToolLib.ifthaFilter are read as records; a record with
			// fewer than five fields throws at the log line and ends the pass through the outer
			// catch.
			String[] filenames = dir.list(new RaidToolLib.ifthaFilter());
			for (int i = 0; i < filenames.length; i++) {
				file = new File("./dat/recover/" + filenames[i]);
				BufferedReader buf = new BufferedReader(new FileReader(file));
				String line = buf.readLine();
				buf.close();
				
				String[] vals = line.split(" ");
				raidcmd.println("value "+vals[0]+" "+vals[1]+ " "+vals[2]+ " "+vals[3] + " "+vals[4]);
				pairInfo d = new pairInfo(vals[0], vals[1], vals[2], vals[3], vals[4],vals.length==6?vals[5]:"");
				InfoList.add(d);
				file = null;
			} 
			for (int i =0; i < InfoList.size(); i++)
			{
				raidcmd.println("vvid from file:" + Long.toHexString(InfoList.get(i).SourceVolID));
			}
		
			ArrayList<targetInfo> targetList = new ArrayList<targetInfo>();
			// Only targets the helper reported and that match a record's target volume come back,
			// each carrying that record's pair ID.
			targetList= getMapTargetInfo(InfoList);
			for (int i =0 ; i < targetList.size(); i++)
			{
				raidcmd.println("Target need to be mapped:" + Integer.toHexString(targetList.get(i).getDevID())+" "+Long.toHexString(targetList.get(i).getVVID()));
			}

			// group target volumes by target device
			ArrayList<TargetDev_VVID> tardevvvid = new ArrayList<TargetDev_VVID>();
			boolean found = false;
			TargetDev_VVID tmp = null;
			int j=0;
			// Linear grouping by device ID in first-seen order; e.g. targets (dev 1, A, P), (dev
			// 2, B, Q), (dev 1, C, R) give dev 1 with [A, C]/[P, R] and dev 2 with [B]/[Q].
			for(int i=0; i < targetList.size(); i++)
			{
				found = false;
				tmp=null;
				for (j=0; j< tardevvvid.size(); j++)
				{
					raidcmd.println("target pair id="+targetList.get(i).getDevID());
					tmp = tardevvvid.get(j);
					if (tmp.isContain(targetList.get(i).getDevID()) == true)
					{
						tmp.addVVID(targetList.get(i).getVVID());
						tmp.addPairID(targetList.get(i).getPairID());
						found =true;
						break;
					}

				}
			
				// No group for this device yet, so a new one is started with this target as its
				// first entry.
				if (found==false)
					{
						tmp = new TargetDev_VVID(targetList.get(i).getDevID());
						tmp.addVVID(targetList.get(i).getVVID());
						tmp.addPairID(targetList.get(i).getPairID());
						tardevvvid.add(tmp);
					}
			}				

			for (int idx =0; idx < tardevvvid.size(); idx++)
			{
				raidcmd.println("Target need to be mapped:" + Integer.toHexString(tardevvvid.get(idx).getDevID()));
				for (j= 0; j < tardevvvid.get(idx).getVVIDList().size(); j++)
				{
					raidcmd.println("                     VVID:"+Long.toHexString(tardevvvid.get(idx).getVVIDList().get(j)));
					raidcmd.println("                     PairID:"+Long.toHexString(tardevvvid.get(idx).getPairIDList().get(j)));
				}
			}
			for (int idx =0; idx < tardevvvid.size(); idx++)		
			{
				TargetDev_VVID tmptarget = tardevvvid.get(idx);
				int devid = tmptarget.getDevID();
                         	Device tarDev = null;
					// The port is fixed at 58632 and the device ID is passed as both uid and
					// device ID on a non-SSL connection.
					int port = 58632;		
				
						try {
							raidcmd.println("targetDev:"+Integer.toHexString(devid));
							raidcmd.println("port:"+port);
                             				tarDev = new Device("127.0.0.1", port, devid, devid, (byte) 4, false, false,false); 
						} catch (Exception ex)
						{
							ex.printStackTrace();
						}
						if (tarDev == null) {
							RaidToolLib.Fail(raidcmd, "Target Device not connected.");
						} else {
							raidcmd.println("Target connected."); 
							raidcmd.println("pause SCAN for 300sec.");
							// Per the log, SCSI scanning on the device's agent is paused for 300
							// seconds while this group is handled; the pause is lifted with a zero
							// value after the group.
							tarDev.getAgent().pauseScanScsi(300);
							try {
							tarDev.initControllerPagesData();
							tarDev.initAllChannels();
							tarDev.initObjInterfaceIdentifierCode();
							tarDev.initAllSASAndBASAndBAT();
						} catch(Exception e) {
						}
							try {

								for (int chk = 0; chk < tmptarget.getVVIDList().size(); chk++) {
										// For each target, the pair object is looked up by pair
										// ID, falling back to the destination-side lookup when the
										// first returns null, and its op is set to 1. Failures
										// here are ignored and the unassign still runs.
										SMP smp = tarDev.getSMPObject(tmptarget.getPairIDList().get(chk));
										if (smp == null) {
											raidcmd.println("SMP = null");
											smp = tarDev.getDestSMPObject(tmptarget.getPairIDList().get(chk));				
											try {
											smp.setOp(1);		
											}catch (Exception ex) 
											{}
										
											}
										else
										{
											try {
											smp.setOp(1);
												}catch (Exception ex) 
											{}
										}

							long tarvvid = tmptarget.getVVIDList().get(chk);
							String pairid = Long.toHexString(tmptarget.getPairIDList().get(chk)).toUpperCase();
							try	{

								raidcmd.println("unassignVV");
                             					// A negative return means the unassign did not
                             					// happen and no mapping is tried; -1 and -2 get the
                             					// specific messages printed below.
                             					int ret = RaidToolLibVirtual.unassignVV(tarDev, tarvvid, false);
							if (ret<0) {
								raidcmd.println("unassign failed.\n");
								if (ret==-1)
									raidcmd.println("vv not assigned to remote");
								else if (ret==-2)
									raidcmd.println("!dev.supportMediaExtentAccess");
							} else {						
							if (tarDev != null ) {
								raidcmd.println("Map target");

                                                            // Map Target VV
                                                                try {
                                                                      tarDev.initAllHostLuns();
									tarDev.initAllMediaExtentId();
                                                                }catch(Exception ev) {
                                                                }
                                                                try {
                                                                        // After the default map is created with an empty
                                                                        // host, the code waits 3 seconds and then runs the
                                                                        // external rescan.
                                                                        RaidToolLib.createDefaultMap(tarDev, tarvvid, "");				
									Thread.sleep(3000);
                                                                }catch (Exception ev)
                                                                {	
                                                                }

								raidcmd.println("rescan()");	
								reScan();
								}
							}

							} catch(Exception e) {
							}
							// Delete Record

							try {
									// The record is deleted whatever the unassign outcome was. Its
									// name is "IFTHA" plus the uppercase pair ID padded to 16
									// digits, e.g. 0x1f gives IFTHA000000000000001F.
									while (pairid.length()<16)
									pairid = "0"+pairid;
									String filesave = "IFTHA";
                                                                        filesave += pairid;
									pairid=filesave;
									raidcmd.println("Delete File:"+pairid);
									file = new File("./dat/recover/"+pairid);
									       file.delete();
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
							}
						}
								} catch (Exception ex) 
             					{
                                	}

							// Reached after the whole group, since the try above swallows
							// per-target exceptions; scanning is resumed and the device connection
							// closed.
							raidcmd.println("pauseScanScsi STOP");
							tarDev.getAgent().pauseScanScsi(0);
						tarDev.forceClose();
					}
				
			} //loop target dev
			
		} else {
			raidcmd.println("recover file not exist!");
		}

		}catch (Exception ex)
			{
			raidcmd.println("exception occured, retry.");
		                ex.printStackTrace();
			}

       		if (RunAsDaemon==true) {
				printTime("Waiting()");
				raidcmd.println("Waiting...");
				// Daemon mode waits up to 10 seconds between passes, checking the stop file each
				// second.
				for (int slp =0; slp < 10; slp++)
				{
					if (checkIfStop(".4", false)) {running = false; break;}
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
           		}
			printTime("Start retry");
			}else
			running = false;

        }

       	return RaidToolLib.Successful(raidcmd);
   }

	/**
	 * A target volume reported by the helper. The two-argument constructor leaves pairID at 0;
	 * both constructors parse their arguments as hex.
	 */
	class targetInfo
	{
		int devID;
		long vvID;
		long pairID;
		public targetInfo(String td, String tvv)
		{
			devID = Integer.valueOf(td , 16);
			vvID = Long.valueOf(tvv, 16);
			pairID = 0;
		}
		public targetInfo(String td, String tvv, String p)
		{
			devID = Integer.valueOf(td , 16);
			vvID = Long.valueOf(tvv, 16);
			pairID = Long.valueOf(p, 16);
		}
		public int getDevID()
		{
			return devID;
		}
		public long getVVID()
		{
			return vvID;
		}
		public void setPairID(long p)
		{
			pairID=p;
		}
		public long getPairID()
		{
			return pairID;
		}
	}

	/**
	 * Runs the external helper with "rescan" and blocks until it exits; any failure is ignored.
	 */
	void reScan()
	{
		String cmd = "verifylb.exe rescan";
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
		} catch (Exception ex) {
		}
	}

	/**
	 * Sends every record to the external helper in one command and parses the targets it returns.
	 * Each record becomes a 44-character token: source device (6 hex digits), source volume (16),
	 * target device (6) and target volume (16), followed by a space.
	 */
	ArrayList<targetInfo> getMapTargetInfo(ArrayList<pairInfo> infolist)
	{
		ArrayList<targetInfo> info = new ArrayList<targetInfo>();
		String sdev="";
		String svv="";
		String tdev="";
		String tvv="";
		String arg="";
		for (int i =0; i< infolist.size(); i++)
		{

			pairInfo tmp = infolist.get(i);
			sdev = tmp.getSrcDevString();
			svv = tmp.getSrcVolIDString();
			tdev = tmp.getTargetDevString();
			tvv = tmp.getTargetVolIDString();
			// Device strings are zero-padded to 6 digits, e.g. "1a2" becomes "0001a2"; volume
			// strings are already 16 digits, so their loops add nothing.
			for (int fit = sdev.length(); fit < 6; fit++)
				sdev = "0" + sdev;
			for (int fit = tdev.length(); fit < 6; fit++)
				tdev = "0" + tdev;
			for (int fit = svv.length(); fit<16; fit++)
				svv = "0" +svv;
			for (int fit = tvv.length();fit< 16; fit++)
				tvv = "0" + tvv;
			arg +=(sdev+svv+tdev+tvv+" ");
		}
		
		String cmd = "verifylb.exe polling  "+arg;
		g_raidcmd.println("cmd="+cmd);
		try {
			// Only the helper's first output line is read before the process is stopped.
			Process p = Runtime.getRuntime().exec(cmd);		
			BufferedReader is = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = is.readLine();
			p.destroy(); // the helper's one line is read: end it and close its streams
			g_raidcmd.println("return : " + line);
			if (line != null) {
			// Tokens are parsed in order and parsing stops at the first one whose length is not
			// 22. Character 0 is skipped, characters 1 to 5 are the target device, and the last 16
			// are the target volume.
			String[] tmpStrings = line.split(" ");
			for (int i =0; i<tmpStrings.length; i++)
			{
			    String tmp = tmpStrings[i];
				g_raidcmd.println("string length "+tmp.length());
				if (tmp.length()!=22)
					break;
				String tarDev = tmp.substring(1,6);
				String tarVV = tmp.substring(6);
				g_raidcmd.println("tarDev="+tarDev);
				g_raidcmd.println("tarVV="+tarVV);
				targetInfo infotmp = null;
				// The volume is matched case-insensitively against each record's padded target
				// volume; with several matches the last one's pair ID is kept.
				for (int j = 0; j < infolist.size(); j++)
				{
					g_raidcmd.println("comparing tarVV="+infolist.get(j).getTargetVolIDString());
					if (infolist.get(j).getTargetVolIDString().equalsIgnoreCase(tarVV))
					{
						infotmp = new targetInfo(tarDev,tarVV, infolist.get(j).getPairIDString());
						g_raidcmd.println("found pair id");
					}
				}
				g_raidcmd.println("break1");
				// A target with no matching record is built but never added, so it is not
				// returned. A reported volume too large for a signed long throws
				// NumberFormatException, which the IOException catch does not cover.
				if (infotmp == null)
				{
					g_raidcmd.println("infotmp==null, pair for respondding tarVV not exist.");
					infotmp = new targetInfo(tarDev,tarVV);
			
				} else
				{
					g_raidcmd.println("dev : "+infotmp.getDevID());
					g_raidcmd.println("vv : "+infotmp.getVVID());
					g_raidcmd.println("pair : "+infotmp.getPairID());
					info.add(infotmp);
				}
			}
		}
		} catch (IOException e) {
			e.printStackTrace();
			g_raidcmd.println("Exception in getMapTargetInfo");
		}
		return info;
	}

	/**
	 * Checks the stop file named by filename, relative to the working directory. With isInit set
	 * it deletes the file and returns false. Otherwise it returns true only when the file's first
	 * line equals "kill yourself" (case ignored), deleting the file so the request is used once. A
	 * missing file, an empty file or a read error all give false.
	 */
	boolean checkIfStop(String filename, boolean isInit)
	{
		if (isInit==true)
		{
			try {
				File f = new File(filename);
				f.delete();
				return false;
			}catch (Exception ex)
			{
			}
		}
		try {
			File f = new File(filename);
			if (!f.exists())
				return false;
			BufferedReader in = new BufferedReader(new FileReader(f));
			String key = in.readLine();
			in.close();
			if (key.equalsIgnoreCase("kill yourself"))
			{
				f.delete();
				return true;
			} else
				return false;
		} catch (Exception ej)
		{		
			return false;
		}

	
	}

}
