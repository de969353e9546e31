/*
 * Carries out the delete command. execute splits the argument text on spaces, treats the first
 * word as the kind of object to remove, locks the connected device with the session password, and
 * passes the token array to a parser for that kind. Each parser checks its arguments, finds
 * objects in the device's data manager lists and calls a public or private worker that removes
 * them. Most handlers ask for y/n confirmation unless -y is given, report through the shared stdOP
 * builder or RaidToolLib helpers, and return an integer status (0 on the paths that set it
 * directly). The pool, volume-pair and virtual-volume paths reload device data first and remove
 * dependent objects in a fixed order before the object itself.
 */
package com.lib.raidcmd.cmdhandlers.agent;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.Channel;
import jalterix.data.DataManager;
import jalterix.data.Disk;
import jalterix.data.IscsiIQN;
import jalterix.data.LogicalDrive;
import jalterix.data.LogicalVolume;
import jalterix.data.LunPackage;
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

import com.lib.raidcmd.ICommand;
import com.lib.raidcmd.RaidCmd;
import com.lib.raidcmd.cmdhandlers.RAIDlib.RaidToolLib;
import com.lib.raidcmd.cmdhandlers.RAIDlib.RaidToolLibVirtual;
import com.lib.raidcmd.cmdhandlers.history.GLOBALCOMMANDHISTORY;
import com.lib.raidcmd.cmdhandlers.misc.PromptMessage;
import com.lib.raidcmd.cmdhandlers.misc.StdOutput;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

public class DELETE implements ICommand
{
    /**
     * Output builder shared by every handler: each fills it with setValues and prints getOutput.
     * It is assigned only at the start of execute, so the public workers (deleteLD, deleteLV,
     * deleteSAS and the rest) rely on execute having run on this instance first; before that the
     * field is still null.
     */
    StdOutput   stdOP;

    public DELETE()
    {
    }

    /**
     * Deletes the logical drives whose positions in the data manager's logical-drive list are
     * given in ldList; the caller has already checked each position against the list size. Every
     * drive is vetted before any is removed, so a failed check leaves all drives in place. Returns
     * 0 on success, 11 for an empty list, 15 when a drive is shut down, belongs to a volume or has
     * a partition matched by RaidToolLib's mapped, BAS or SAS test, 1 or 21 for agent and device
     * exceptions, or userAbort's code.
     */
    public int deleteLD( RaidCmd raidcmd, int[] ldList, boolean bPrompt )
    {
        Device device = raidcmd.m_device;
        // Objects fetched with key 12 are cast to LogicalDrive; ldList holds positions in this
        // list, not drive IDs.
        ArrayList aLDs = device.dataManager.getEIObjects( 12 );
        LogicalDrive ld = null;
        String ldListStr = "";

        // Joins the positions with commas for the status display, e.g. {0, 2} gives "0,2".
        for ( int i = 0; i < ldList.length; i++ )
        {
            if ( i != 0 )
                ldListStr += ( "," + String.valueOf( ldList[i] ) );
            else
                ldListStr += String.valueOf( ldList[i] );
        }

        // Checked before any lookup, so an empty list reports 11 instead of failing inside get.
        if ( aLDs.size() == 0 )
        {
            stdOP.setValues( "", 1, 11, raidcmd.getProperty( "command_download_no_ld" ), null, null );
            raidcmd.println( stdOP.getOutput() );
            return 11;
        }

        LogicalDrive[] lds = new LogicalDrive[ldList.length];

        // First pass resolves every position and rejects shut-down drives, so one bad entry stops
        // the command before any other check or deletion.
        for ( int i = 0; i < ldList.length; i++ )
        {
            lds[i] = (LogicalDrive) aLDs.get( ldList[i] );
            if ( lds[i].isShutdown() )
            {
                stdOP.setValues( "", 1, 15, "Can not delete logical drive '" + ldList[i] + "'",
                        null, null );
                raidcmd.println( stdOP.getOutput() );
                return 15;
            }
        }
        // Second pass: a drive must not belong to a logical volume, and none of its partitions may
        // pass the mapped, BAS or SAS test; the first hit returns 15 naming the offending
        // position.
        for ( int i = 0; i < ldList.length; i++ )
        {
            ld = lds[i];

            // A non-zero volume ID means the drive belongs to a logical volume; such drives are
            // refused.
            if ( ld.getLogicalVolumeID() != 0 )
            {
                stdOP.setValues( "", 1, 15, raidcmd.getProperty( "command_remove_part_lv_member" ) + " '" + String.valueOf( ldList[i] ) + "'", null, null );
                raidcmd.println( stdOP.getOutput() );

                return 15;
            }

            // Partitions are numbered 0 to getPartitionCount() - 1, and each is tested by the
            // drive's own ID rather than its list position.
            for ( int partIdx = 0; partIdx < ld.getPartitionCount(); partIdx++ )
            {
                if ( RaidToolLib.IsLdLvMapped( device, ld.getLogicalDriveID(), partIdx ) )
                {
                    stdOP.setValues( "", 1, 15, raidcmd.getProperty( "command_remove_ld_mapped" ) + ": '" + String.valueOf( ldList[i] ) + "'", null, null );
                    raidcmd.println( stdOP.getOutput() );
                    return 15;
                }

                if ( RaidToolLib.isPartitionBAS( device, ld.getLogicalDriveID(), partIdx ) )
                {
                    stdOP.setValues( "", 1, 15, raidcmd.getProperty( "command_remove_ld_alreadySS" ) + ": '" + String.valueOf( ldList[i] ) + "'", null, null );
                    raidcmd.println( stdOP.getOutput() );
                    return 15;
                }

                if ( RaidToolLib.isPartitionSAS( device, ld.getLogicalDriveID(), partIdx ) )
                {
                    stdOP.setValues( "", 1, 15, raidcmd.getProperty( "command_remove_ld_alreadySC" ) + ": '" + String.valueOf( ldList[i] ) + "'", null, null );
                    raidcmd.println( stdOP.getOutput() );
                    return 15;
                }
            }
        }
        // The device lock is released while a nested "show ld <list> -status" runs and is taken
        // again with the stored password; any failure there is swallowed so the prompt still
        // appears.
        if ( bPrompt )
        {
            try
            {
                raidcmd.m_device.unLock();
                raidcmd.executeCommand( "show ld " + ldListStr + " -status" );
                raidcmd.m_device.forceLock( raidcmd.m_strPasswd, 0 );
            }
            catch ( Exception e )
            {
            }
            // Declining returns userAbort's code with nothing deleted.
            PromptMessage prompt = new PromptMessage( raidcmd, "This Operation will result in the LOSS OF ALL DATA on the logical drive(s)!\nAre you sure to delete specified logical drive(s) ? (y or n)" );
            if ( prompt.DoAsk( "y", "n" ) == false )
                return RaidToolLib.userAbort( raidcmd );
        }
        // Deletes in the order given. A failure returns at once, so drives earlier in the list
        // stay deleted and later ones are untouched.
        for ( int ldIdx = 0; ldIdx < ldList.length; ldIdx++ )
        {
            ld = lds[ldIdx];

            try
            {
                // The member disk list is read before deleteLogicalDrive so each former member
                // disk can still be refreshed afterwards.
                ArrayList disks = ld.getDiskList();

                device.deleteLogicalDrive( ld );

                for ( int k = 0; k < disks.size(); ++k )
                {
                    Disk disk = (Disk) disks.get( k );
                    device.refreshEIObjectData( disk );
                }
                // The drive's power-saving settings are removed through RaidToolLib after the
                // drive and its disks are handled.
                RaidToolLib.deleteLDPowerSaving( device, ld );
            }
            catch ( AgentException ae )
            {
                // Agent errors map to 1 and device errors to 21; both print the code with an empty
                // message.
                stdOP.setValues( "", 1, 1, "", null, null );
                raidcmd.println( stdOP.getOutput() );
                return 1;
            }
            catch ( EIException ee )
            {
                stdOP.setValues( "", 1, 21, "", null, null );
                raidcmd.println( stdOP.getOutput() );
                return 21;
            }

        }

        // Reached only after every listed drive was deleted.
        stdOP.setValues( "", 1, 0, "", null, null );
        raidcmd.println( stdOP.getOutput() );

        return 0;
    }

    /**
     * Counterpart of deleteLD for logical volumes: lvList holds positions in the list fetched with
     * key 13, already checked by the caller. All volumes are vetted before any deletion, and
     * member drives are refreshed both before the checks and after each volume is deleted. Returns
     * 0, 11 for no volumes, 15 for a shut-down volume or one whose partition passes the mapped,
     * BAS or SAS test, 1 or 21 for exceptions, or userAbort's code.
     */
    public int deleteLV( RaidCmd raidcmd, int[] lvList, boolean bPrompt )
    {
        Device device = raidcmd.m_device;
        ArrayList aLVs = device.dataManager.getEIObjects( 13 );
        LogicalVolume lv = null;
        String lvListStr = "";

        for ( int i = 0; i < lvList.length; i++ )
        {
            if ( i != 0 )
                lvListStr += ( "," + String.valueOf( lvList[i] ) );
            else
                lvListStr += String.valueOf( lvList[i] );
        }

        // Positions are resolved against this copy of the volume list, which holds the same
        // objects as aLVs.
        ArrayList newLVs = new ArrayList( aLVs );
        ArrayList aLDs = device.dataManager.getEIObjects( 12 );

        if ( aLVs.size() == 0 )
        {
            stdOP.setValues( "", 1, 11, raidcmd.getProperty( "command_download_no_lv" ), null, null );
            raidcmd.println( stdOP.getOutput() );
            return 11;
        }

        LogicalVolume[] lvs = new LogicalVolume[lvList.length];
        for ( int i = 0; i < lvList.length; i++ )
        {
            lvs[i] = (LogicalVolume) newLVs.get( lvList[i] );
            if ( lvs[i].isShutdown() )
            {
                stdOP.setValues( "", 1, 15, "Can not delete logical volume '" + lvList[i] + "'",
                        null, null );
                raidcmd.println( stdOP.getOutput() );
                return 15;
            }
        }

        // Refreshes every logical drive whose volume ID equals a selected volume's ID; refresh
        // errors are ignored so one stale drive does not stop the command.
        for ( int i = 0; i < lvList.length; i++ )
        {
            lvs[i] = (LogicalVolume) newLVs.get( lvList[i] );

            for ( int j = 0; j < aLDs.size(); j++ )
            {
                LogicalDrive ld;

                ld = (LogicalDrive) aLDs.get( j );

                if ( lvs[i].getId() == ld.getLogicalVolumeID() )
                {
                    try
                    {
                        device.refreshEIObjectData( ld );
                    }
                    catch ( Exception e )
                    {
                    }
                }
            }
        }
        // Each partition of each volume is tested by volume ID; a mapped, BAS or SAS partition
        // returns 15 before anything is deleted.
        for ( int i = 0; i < lvList.length; i++ )
        {
            lv = (LogicalVolume) newLVs.get( lvList[i] );

            for ( int partIdx = 0; partIdx < lv.getPartitionCount(); partIdx++ )
            {
                if ( RaidToolLib.IsLdLvMapped( device, lv.getId(), partIdx ) )
                {
                    stdOP.setValues( "", 1, 15, raidcmd.getProperty( "command_remove_lv_mapped" ) + ": '" + String.valueOf( lvList[i] ) + "'", null, null );
                    raidcmd.println( stdOP.getOutput() );
                    return 15;
                }

                if ( RaidToolLib.isPartitionBAS( device, lv.getId(), partIdx ) )
                {
                    stdOP.setValues( "", 1, 15, raidcmd.getProperty( "command_remove_lv_alreadySS" ) + ": '" + String.valueOf( lvList[i] ) + "'", null, null );
                    raidcmd.println( stdOP.getOutput() );
                    return 15;
                }

                if ( RaidToolLib.isPartitionSAS( device, lv.getId(), partIdx ) )
                {
                    stdOP.setValues( "", 1, 15, raidcmd.getProperty( "command_remove_lv_alreadySC" ) + ": '" + String.valueOf( lvList[i] ) + "'", null, null );
                    raidcmd.println( stdOP.getOutput() );
                    return 15;
                }
            }
        }
        // As in deleteLD, the lock is released around a nested "show lv <list> -status" and taken
        // again; errors there are ignored.
        if ( bPrompt )
        {
            try
            {
                raidcmd.m_device.unLock();
                raidcmd.executeCommand( "show lv " + lvListStr + " -status" );
                raidcmd.m_device.forceLock( raidcmd.m_strPasswd, 0 );
            }
            catch ( Exception e )
            {
            }
            PromptMessage prompt = new PromptMessage( raidcmd, "This Operation will result in the LOSS OF ALL DATA on the logical volume(s)!\nAre you sure to delete specified logical volume(s) (y or n)?" );

            if ( prompt.DoAsk( "y", "n" ) == false )
                return RaidToolLib.userAbort( raidcmd );
        }

        for ( int lvIdx = 0; lvIdx < lvList.length; lvIdx++ )
        {
            lv = (LogicalVolume) newLVs.get( lvList[lvIdx] );

            try
            {
                // Member drive IDs are captured before deleteLogicalVolume and resolved with
                // getLogicalDriveObject afterwards, so the drives the volume held get refreshed.
                int[] lds = lv.getLdsId();

                device.deleteLogicalVolume( lv );

                for ( int k = 0; k < lds.length; ++k )
                {
                    LogicalDrive ld = device.getLogicalDriveObject( lds[k] );
                    device.refreshEIObjectData( ld );
                }

            }
            catch ( AgentException ae )
            {
                // The first failure returns 1 or 21; volumes already deleted stay deleted.
                stdOP.setValues( "", 1, 1, "", null, null );
                raidcmd.println( stdOP.getOutput() );
                return 1;
            }
            catch ( EIException ee )
            {
                stdOP.setValues( "", 1, 21, "", null, null );
                raidcmd.println( stdOP.getOutput() );
                return 21;
            }

        }

        // Reached only after every listed volume was deleted.
        stdOP.setValues( "", 1, 0, "", null, null );
        raidcmd.println( stdOP.getOutput() );

        return 0;
    }

    /**
     * Deletes one SAS object. The confirmation shows it through SHOW.getSASOutput before the
     * dependency check, so a confirmed request can still be refused. Deletion goes ahead only when
     * getBelongBAS() is empty; otherwise 1 is returned with the hasSS message and nothing changes.
     * Agent errors give 1, device errors 21.
     */
    public int deleteSAS( RaidCmd raidcmd, SAS sas, boolean bPrompt )
    {
        Device device = raidcmd.m_device;

        if ( bPrompt )
        {
            ArrayList tmp = new ArrayList();
            tmp.add( sas );
            raidcmd.println( SHOW.getSASOutput( raidcmd, tmp ).getOutput() );
            PromptMessage prompt = new PromptMessage( raidcmd, "Are you sure to delete specified SC ? (y or n)" );
            if ( prompt.DoAsk( "y", "n" ) == false )
                return RaidToolLib.userAbort( raidcmd );
        }
        if ( sas.getBelongBAS().size() == 0 )
        {
            try
            {
                device.deleteSAS( sas );

                stdOP.setValues( "", 1, 0, "", null, null );
                raidcmd.println( stdOP.getOutput() );
                return 0;
            }
            catch ( AgentException ae )
            {
                stdOP.setValues( "", 1, 1, "", null, null );
                raidcmd.println( stdOP.getOutput() );
                return 1;
            }
            catch ( EIException ee )
            {
                stdOP.setValues( "", 1, 21, "", null, null );
                raidcmd.println( stdOP.getOutput() );
                return 21;
            }
        }
        else
        {
            stdOP.setValues( "", 1, 1, raidcmd.getProperty( "command_remove_snapshot_container_hasSS" ), null, null );
            raidcmd.println( stdOP.getOutput() );
            return 1;
        }
    }

    /**
     * Writes a BAS whose backups list the caller has already edited back to the device with
     * setBackupSchedule; this write is what removes the policies. Any exception, agent or
     * otherwise, returns 1.
     */
    public int deleteBASSchedule( RaidCmd raidcmd, BAS bas, boolean bPrompt )
    {
        if ( bPrompt )
        {
            PromptMessage prompt = new PromptMessage( raidcmd, "Are you sure to delete specified SS Policy ? (y or n)" );
            if ( prompt.DoAsk( "y", "n" ) == false )
                return RaidToolLib.userAbort( raidcmd );
        }

        try
        {
            raidcmd.m_device.setBackupSchedule( bas );

            stdOP.setValues( "", 1, 0, "", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 0;
        }
        catch ( Exception ex )
        {
            stdOP.setValues( "", 1, 1, "", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 1;
        }
    }

    /**
     * Deletes a BAS after its BATs. It is refused with 1 while getCurrentActivatedAndValidBATCnt()
     * is non-zero; otherwise every BAT in getBelongBAT is deleted and waited on, then the BAS
     * itself. Returns 0, 1 for agent errors or a refused set, 21 for device errors, or userAbort's
     * code.
     */
    public int deleteBAS( RaidCmd raidcmd, BAS bas, boolean bPrompt )
    {
        if ( bPrompt )
        {
            ArrayList<BAS> tmp = new ArrayList<BAS>();
            tmp.add( bas );
            raidcmd.println( SHOW.getBASOutput( raidcmd, tmp ).getOutput() );
            PromptMessage prompt = new PromptMessage( raidcmd, "Are you sure to delete specified SS ? (y or n)" );
            if ( prompt.DoAsk( "y", "n" ) == false )
                return RaidToolLib.userAbort( raidcmd );
        }

        if ( bas.getCurrentActivatedAndValidBATCnt() == 0 )
        {
            try
            {
                BAT bat = null;
                ArrayList tmpBats = bas.getBelongBAT();
                // Each BAT is deleted with delMe, refreshed and then polled every 500 ms; the BAS
                // is deleted only after every BAT has been handled.
                for ( int i = 0; i < tmpBats.size(); ++i )
                {
                    bat = (BAT) bas.getBelongBAT().get( i );

                    bat.delMe();
                    try
                    {
                        raidcmd.m_device.refreshEIObjectData( bat );
                        // wait while the BAT reports status 3
                        while ( bat.getStatus() == 3 )
                        {
                            try
                            {
                                Thread.sleep( 500 );
                            }
                            catch ( InterruptedException ignore )
                            {
                            }
                            raidcmd.m_device.refreshEIObjectData( bat );
                        }
                    }
                    catch ( Exception ee )
                    {
                        // A refresh failure is printed and ends the wait for that BAT only; the
                        // loop moves on to the next BAT.
                        ee.printStackTrace();
                    }
                }
                // A delMe failure on the BAS maps to 1 or 21 in the same way as the BAT deletions.
                bas.delMe();

                stdOP.setValues( "", 1, 0, "", null, null );
                raidcmd.println( stdOP.getOutput() );
                return 0;
            }
            catch ( AgentException ae )
            {
                stdOP.setValues( "", 1, 1, "", null, null );
                raidcmd.println( stdOP.getOutput() );
                return 1;
            }
            catch ( EIException ee )
            {
                stdOP.setValues( "", 1, 21, "", null, null );
                raidcmd.println( stdOP.getOutput() );
                return 21;
            }
        }
        else
        {
            stdOP.setValues( "", 1, 1, raidcmd.getProperty( "command_remove_snapshot_set_hasSI" ), null, null );
            raidcmd.println( stdOP.getOutput() );
            return 1;
        }
    }

    /**
     * Deletes one BAT after a confirmation that shows it through SHOW.getSIOutput for this device
     * alone. Returns 11 when the list fetched with key 23 is empty, 1 or 21 when deleteBAT throws,
     * otherwise 0.
     */
    public int deleteBAT( RaidCmd raidcmd, BAT bat, boolean bPrompt )
    {
        Device device = raidcmd.m_device;
        ArrayList aBATs = device.dataManager.getEIObjects( 23 );

        if ( aBATs.size() == 0 )
        {
            stdOP.setValues( "", 1, 11, raidcmd.getProperty( "command_remove_snapshot_image_not_find" ), null, null );
            raidcmd.println( stdOP.getOutput() );
            return 11;
        }

        if ( bPrompt )
        {
            ArrayList<BAT> tmp = new ArrayList<BAT>();
            tmp.add( bat );

            ArrayList<Device> devices = new ArrayList<Device>();
            devices.add( device );
            raidcmd.println( SHOW.getSIOutput( raidcmd, devices, tmp, false ).getOutput() );
            PromptMessage prompt = new PromptMessage( raidcmd, "Are you sure to delete specified snapshot image ? (y or n)" );
            if ( prompt.DoAsk( "y", "n" ) == false )
                return RaidToolLib.userAbort( raidcmd );
        }

        try
        {
            device.deleteBAT( bat );
        }
        catch ( AgentException ae )
        {
            stdOP.setValues( "", 1, 1, "", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 1;
        }
        catch ( EIException ee )
        {
            stdOP.setValues( "", 1, 21, "", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 21;
        }

        stdOP.setValues( "", 1, 0, "", null, null );
        raidcmd.println( stdOP.getOutput() );
        return 0;
    }

    /**
     * Parses "ld <pos>[,<pos>...] [-y]": the second token is a comma list of positions in the
     * logical-drive list, and an optional third must be -y. Fewer than two tokens returns 3, more
     * than three returns 5. For example "ld 0,2 -y" yields ldList {0, 2} with no prompt, and
     * deleteLD does the work.
     */
    private int DeleteLogicalDrive( RaidCmd raidcmd, String[] arrayParms )
    {
        boolean bPrompt = true;
        boolean bDelAll = false;
        int[] ldList = null;

        if ( arrayParms.length <= 1 )
        {
            stdOP.setValues( "", 1, 3, raidcmd.getProperty( "general_output_use_help" ), null, null );
            raidcmd.println( stdOP.getOutput() );
            return 3;
        }

        if ( arrayParms.length > 3 )
        {
            stdOP.setValues( "", 1, 5, "", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 5;
        }

        // The list is read as held, without a reload; its size bounds the accepted positions.
        ArrayList aLDs = raidcmd.m_device.dataManager.getEIObjects( 12 );

        String[] lds = arrayParms[1].split( "," );
        ldList = new int[lds.length];

        // Each entry must parse as an integer in [0, list size): with 3 drives, "3" or "-1"
        // returns 11 and "x" returns 5, before anything is deleted.
        for ( int j = 0; j < lds.length; j++ )
        {
            try
            {
                ldList[j] = Integer.parseInt( lds[j] );

                if ( ldList[j] >= aLDs.size() || ldList[j] < 0 )
                {
                    stdOP.setValues( "", 1, 11, raidcmd.getProperty( "command_show_ld_not_found" ) + ": '" + lds[j] + "'", null, null );
                    raidcmd.println( stdOP.getOutput() );
                    return 11;
                }

            }
            catch ( NumberFormatException nfe )
            {
                stdOP.setValues( "", 1, 5, " '" + lds[j] + "'", null, null );
                raidcmd.println( stdOP.getOutput() );
                return 5;
            }
        }

        // The third token is compared ignoring case, so -Y also suppresses the prompt; anything
        // else returns 5.
        if ( arrayParms.length == 3 )
        {
            if ( arrayParms[2].equalsIgnoreCase( "-y" ) )
                bPrompt = false;
            else
            {
                stdOP.setValues( "", 1, 5, "'" + arrayParms[2] + "'", null, null );
                raidcmd.println( stdOP.getOutput() );
                return 5;
            }

        }

        if ( ( bDelAll == false ) && ( ldList == null ) )
        {
            stdOP.setValues( "", 1, 11, raidcmd.getProperty( "command_remove_ld_specified_not_find" ), null, null );
            raidcmd.println( stdOP.getOutput() );
            return 11;
        }

        if ( bDelAll )
            ldList = new int[0];

        return deleteLD( raidcmd, ldList, bPrompt );
    }

    /**
     * Parses "lv <pos>[,<pos>...] [-y]" in the same way DeleteLogicalDrive does for drives,
     * checking positions against the list fetched with key 13, then hands the list to deleteLV.
     */
    private int DeleteLogicalVolume( RaidCmd raidcmd, String[] arrayParms )
    {
        boolean bPrompt = true;
        boolean bDelAll = false;
        int[] lvList = null;

        if ( arrayParms.length <= 1 )
        {
            stdOP.setValues( "", 1, 3, raidcmd.getProperty( "general_output_use_help" ), null, null );
            raidcmd.println( stdOP.getOutput() );
            return 3;
        }

        if ( arrayParms.length > 3 )
        {
            stdOP.setValues( "", 1, 5, "", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 5;
        }

        ArrayList aLVs = raidcmd.m_device.dataManager.getEIObjects( 13 );
        String[] lvs = arrayParms[1].split( "," );
        lvList = new int[lvs.length];

        for ( int j = 0; j < lvs.length; j++ )
        {
            try
            {
                lvList[j] = Integer.parseInt( lvs[j] );

                if ( lvList[j] >= aLVs.size() || lvList[j] < 0 )
                {
                    stdOP.setValues( "", 1, 11, raidcmd.getProperty( "command_show_ld_not_found" ) + ": '" + lvs[j] + "'", null, null );
                    raidcmd.println( stdOP.getOutput() );
                    return 11;
                }

            }
            catch ( NumberFormatException nfe )
            {
                stdOP.setValues( "", 1, 5, "'" + lvs[j] + "'", null, null );
                raidcmd.println( stdOP.getOutput() );
                return 5;
            }
        }

        if ( arrayParms.length == 3 )
        {
            if ( arrayParms[2].equalsIgnoreCase( "-y" ) )
                bPrompt = false;
            else
            {
                stdOP.setValues( "", 1, 5, "'" + arrayParms[2] + "'", null, null );
                raidcmd.println( stdOP.getOutput() );
                return 5;
            }

        }

        if ( ( bDelAll == false ) && ( lvList == null ) )
        {
            stdOP.setValues( "", 1, 11, raidcmd.getProperty( "command_remove_lv_specified_not_find" ), null, null );
            raidcmd.println( stdOP.getOutput() );
            return 11;
        }

        if ( bDelAll )
            lvList = new int[0];
        return deleteLV( raidcmd, lvList, bPrompt );
    }

    /**
     * Parses "part ld|lv <pos> [part=<n>] [-y]", where pos is a position in the drive or volume
     * list and n a partition number; three to five tokens are accepted. After the mapped, BAS and
     * SAS tests (each returning 19) and an optional prompt, the partition list is rebuilt with
     * RaidToolLib.mergePart and written with setLDLVPartition, whose result is returned.
     */
    private int DeletePartition( RaidCmd raidcmd, String[] arrayParms )
    {
        if ( arrayParms.length < 3 )
        {
            stdOP.setValues( "", 1, 3, raidcmd.getProperty( "general_output_use_help" ), null, null );
            raidcmd.println( stdOP.getOutput() );
            return 3;
        }

        if ( arrayParms.length > 5 )
        {
            stdOP.setValues( "", 1, 5, "", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 5;
        }

        boolean isLD = true;
        int idx = -1, partIdx = -1;
        boolean bPrompt = true;
        Device device = raidcmd.m_device;
        ArrayList aLDs = null;
        ArrayList aLVs = null;
        try
        {
            // The second token picks the kind, and the matching list is reloaded with
            // initAllLogicalDrives or initAllLogicalVolumes before it is read; any other word
            // returns 3.
            if ( arrayParms[1].equalsIgnoreCase( "ld" ) )
            {
                raidcmd.m_device.initAllLogicalDrives();
                aLDs = device.dataManager.getEIObjects( 12 );

                isLD = true;
            }
            else if ( arrayParms[1].equalsIgnoreCase( "lv" ) )
            {
                raidcmd.m_device.initAllLogicalVolumes();
                aLVs = device.dataManager.getEIObjects( 13 );

                isLD = false;
            }
            else
            {
                stdOP.setValues( "", 1, 3, raidcmd.getProperty( "command_remove_ldlv_not_specified" ), null, null );
                raidcmd.println( stdOP.getOutput() );
                return 3;
            }
        }
        catch ( Exception e )
        {

        }

        // The position must parse as an integer and lie below the size of the chosen list; a
        // non-number returns 5.
        try
        {
            idx = Integer.parseInt( arrayParms[2] );

            if ( isLD )
            {
                if ( idx >= aLDs.size() )
                {
                    stdOP.setValues( "", 1, 11, raidcmd.getProperty( "command_show_ld_not_found" ) + " '" + idx + "'", null, null );
                    raidcmd.println( stdOP.getOutput() );
                    return 11;
                }

            }
            else
            {
                if ( idx >= aLVs.size() )
                {
                    stdOP.setValues( "", 1, 11, raidcmd.getProperty( "command_show_lv_not_found" ) + " '" + idx + "'", null, null );
                    raidcmd.println( stdOP.getOutput() );
                    return 11;
                }

            }
        }
        catch ( NumberFormatException nfe )
        {
            stdOP.setValues( "", 1, 5, " '" + arrayParms[2] + "'", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 5;
        }

        // Remaining tokens are part=<n>, -y, or an error through invalidParamter. A partition
        // number must satisfy 0 <= n < partition count: with 3 partitions part=2 passes, while
        // part=3 fails because 3 < 3 + 1.
        for ( int j = 3; j < arrayParms.length; j++ )
        {
            if ( arrayParms[j].startsWith( "part=" ) )
            {
                String parm = arrayParms[j].substring( 5 );

                try
                {
                    partIdx = Integer.parseInt( parm );
                    if ( isLD )
                    {
                        if ( ( ( (LogicalDrive) aLDs.get( idx ) ).getPartitionCount() < ( partIdx + 1 ) ) || ( partIdx < 0 ) )
                        {
                            stdOP.setValues( "", 1, 11, raidcmd.getProperty( "command_create_part_not_found" ) + " '" + partIdx + "'", null, null );
                            raidcmd.println( stdOP.getOutput() );
                            return 11;
                        }

                    }
                    else if ( ( ( ( (LogicalVolume) aLVs.get( idx ) ).getPartitionCount() < ( partIdx + 1 ) ) || ( partIdx < 0 ) ) )
                    {
                        stdOP.setValues( "", 1, 11, raidcmd.getProperty( "command_create_part_not_found" ) + " '" + partIdx + "'", null, null );
                        raidcmd.println( stdOP.getOutput() );
                        return 11;
                    }
                }
                catch ( NumberFormatException nfe )
                {
                    stdOP.setValues( "", 1, 5, parm, null, null );
                    raidcmd.println( stdOP.getOutput() );
                    return 5;
                }

            }
            else if ( arrayParms[j].equalsIgnoreCase( "-y" ) )
                bPrompt = false;
            else
                return RaidToolLib.invalidParamter( raidcmd, arrayParms[j] );
        }

        int ldlvID = -1;
        try
        {
            ArrayList parts = new ArrayList();
            if ( isLD == true )
            {
                ldlvID = ( (LogicalDrive) aLDs.get( idx ) ).getLogicalDriveID();
                parts = ( (LogicalDrive) aLDs.get( idx ) ).getPartitionList();
            }
            else
            {
                ldlvID = ( (LogicalVolume) aLVs.get( idx ) ).getId();
                parts = ( (LogicalVolume) aLVs.get( idx ) ).getPartitionList();
            }

            // Without part=, partIdx stays -1 and partition 0 is the one tested; mergePart still
            // receives -1.
            if ( RaidToolLib.IsLdLvMapped( raidcmd.m_device, ldlvID, partIdx == -1 ? 0 : partIdx ) == true )
            {
                stdOP.setValues( "", 1, 19, raidcmd.getProperty( "command_create_snapshot_set_fail_partitionMapped" ), null, null );
                raidcmd.println( stdOP.getOutput() );
                return 19;
            }

            if ( RaidToolLib.isPartitionBAS( raidcmd.m_device, ldlvID, partIdx == -1 ? 0 : partIdx ) == true )
            {
                stdOP.setValues( "", 1, 19, raidcmd.getProperty( "command_create_snapshot_set_fail_alreadySS" ), null, null );
                raidcmd.println( stdOP.getOutput() );
                return 19;
            }

            if ( RaidToolLib.isPartitionSAS( raidcmd.m_device, ldlvID, partIdx == -1 ? 0 : partIdx ) == true )
            {
                stdOP.setValues( "", 1, 19, raidcmd.getProperty( "command_create_snapshot_set_fail_alreadySC" ), null, null );
                raidcmd.println( stdOP.getOutput() );
                return 19;
            }

            // The prompt comes only after all three tests pass.
            if ( bPrompt )
            {
                PromptMessage prompt = new PromptMessage( raidcmd, "This Operation will result in the LOSS OF ALL DATA on the partition(s)!\nAre you sure to delete partition of specified logical drive/logical volume ? (y or n)" );
                if ( prompt.DoAsk( "y", "n" ) == false )
                    return RaidToolLib.userAbort( raidcmd );
            }

            return RaidToolLib.setLDLVPartition( raidcmd, ldlvID, RaidToolLib.mergePart( parts, partIdx ) );
        }
        catch ( Exception ae )
        {
            // Any exception from the tests, the prompt or the partition write returns 1.
            stdOP.setValues( "", 1, 1, "", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 1;
        }
    }

    /**
     * Removes an initiator entry by alias, or removes it from some groups: "iqn <alias>
     * [group=<g>[,<g>...]]". The device must report isISCSI (else 19) and supportIscsiIQN (else
     * 14). Without group= the entry's group set is emptied and the entry deleted; with it, the
     * named groups are taken out of the entry's group set and the rest is saved.
     */
    private int DeleteIscsiIQN( RaidCmd raidcmd, String strParams[] )
    {
        if ( raidcmd.m_device.isISCSI() == false )
        {
            stdOP.setValues( "", 1, 19, raidcmd.getProperty( "command_show_iqn_not_support" ), null, null );
            raidcmd.println( stdOP.getOutput() );
            return 19;
        }

        if ( raidcmd.m_device.supportIscsiIQN() == false )
        {
            stdOP.setValues( "", 1, 14, "", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 14;
        }

        if ( strParams.length < 2 )
        {
            stdOP.setValues( "", 1, 3, raidcmd.getProperty( "general_output_use_help" ), null, null );
            raidcmd.println( stdOP.getOutput() );
            return 3;
        }

        // A fourth token is named as the invalid parameter.
        if ( strParams.length > 3 )
            return RaidToolLib.invalidParamter( raidcmd, strParams[3] );

        Device device = raidcmd.m_device;
        String aliasName = strParams[1];

        String groups[] = null;
        if ( strParams.length == 3 )
        {
            if ( strParams[2].startsWith( "group=" ) == false )
            {
                return RaidToolLib.invalidParamter( raidcmd, strParams[2] );
            }
            groups = strParams[2].substring( 6 ).split( "," );
        }

        // Host attributes are reloaded so the IQN list fetched with key 30 is current; a failed
        // reload is ignored and the list as held is used.
        try
        {
            device.getAllISCSIHostAttribute();
        }
        catch ( Exception e1 )
        {
        }

        ArrayList aIQNs = device.dataManager.getEIObjects( 30 );
        IscsiIQN iqn = null;
        boolean found = false;
        // Finds the first IQN whose alias equals the argument; unlike the group names, this
        // comparison is case-sensitive.
        if ( aliasName != null )
        {
            for ( int i = 0; i < aIQNs.size(); i++ )
            {
                iqn = (IscsiIQN) ( aIQNs.get( i ) );
                if ( aliasName.equals( iqn.getAliasName() ) )
                {
                    found = true;
                    break;
                }
            }
        }

        if ( found == false )
        {
            if ( aliasName == null )
            {
                stdOP.setValues( "", 1, 3, raidcmd.getProperty( "general_output_use_help" ), null, null );
                raidcmd.println( stdOP.getOutput() );
                return 3;
            }
            else
            {
                stdOP.setValues( "", 1, 11, raidcmd.getProperty( "command_remove_iscsi_no_such_alias" ) + " '" + aliasName + "'", null, null );
                raidcmd.println( stdOP.getOutput() );
                return 11;
            }
        }

        try
        {
            iqn.updateGroupSet();
            // With no group list the group set is cleared and saved before delMe removes the
            // entry.
            if ( groups == null || groups.length == 0 )
            {
                iqn.updateGroupSet();
                iqn.setAndSaveGroupSet( "" );
                iqn.delMe();
            }
            else
            {
                String newGrpStr = new String( "" );
                iqn.updateGroupSet();
                String oldGrps[] = iqn.getGroups();
                int idx = 0;
                boolean isExist = false;
                // Every requested group must already be among the entry's groups, ignoring case;
                // the first missing one returns through notExist before anything is changed.
                for ( String delGrp : groups )
                {
                    for ( String oldGrp : oldGrps )
                    {

                        if ( oldGrp.equalsIgnoreCase( delGrp ) )
                        {
                            isExist = true;
                            break;
                        }
                    }
                    if ( isExist == false )
                    {
                        return RaidToolLib.notExist( raidcmd, "Alias name '" + aliasName + "' not exists in group '" + delGrp + "'." );
                    }

                    isExist = false;
                }

                // Matching group slots are blanked in place; idx tracks the slot because the
                // for-each variable cannot write back into the array.
                for ( String oldGrp : oldGrps )
                {
                    for ( String delGrp : groups )
                    {
                        if ( oldGrp.equalsIgnoreCase( delGrp ) )
                        {
                            oldGrps[idx] = "";
                            break;
                        }
                    }
                    idx++;
                }

                // Non-empty remaining groups are joined with '/': groups {A, B, C} minus B saves
                // "A/C". Removing every group saves an empty string but keeps the entry.
                for ( String oldGrp : oldGrps )
                {
                    if ( newGrpStr.length() == 0 )
                    {
                        if ( oldGrp != null && oldGrp.length() > 0 )
                            newGrpStr = oldGrp;
                    }
                    else
                    {
                        if ( oldGrp != null && oldGrp.length() > 0 )
                            newGrpStr += "/" + oldGrp;
                    }

                }

                iqn.setAndSaveGroupSet( newGrpStr );
            }

            stdOP.setValues( "", 1, 0, "", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 0;

        }
        catch ( Exception ae )
        {
            // Any failure while reading, saving or deleting returns 1.
            stdOP.setValues( "", 1, 1, "", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 1;
        }

    }

    /**
     * Unmaps LUN entries of a virtual volume or snapshot image: "map vv|si <hex id> [host=<alias>]
     * [group=<name>] [-y] [<ch> <scsi-id> <lun>]". It resolves the host filter to host IDs, scans
     * every host channel, ID and LUN for type-2 packages that point at the target and pass the
     * filters, confirms, and clears the matches from the highest entry index down. Results go
     * through the RaidToolLib helpers.
     */
    private int deleteHostLunMap( RaidCmd raidcmd, String strParams[] )
    {
        boolean isPrompt = true;
        if ( strParams.length < 3 )
        {
            return RaidToolLib.noRequiredParamter( raidcmd );
        }

        // Nine tokens is the upper bound: three fixed ones plus up to three options and one
        // triplet, or two triplets with no options.
        if ( strParams.length > 9 )
        {
            return RaidToolLib.invalidParamter( raidcmd, strParams[9] );
        }

        // These maps act as sets: only key presence is tested, and the Boolean values are never
        // read.
        HashMap<Long, Boolean> vvIDs = new HashMap<Long, Boolean>();
        HashMap<Integer, Boolean> chIDs = new HashMap<Integer, Boolean>();
        HashMap<Integer, Boolean> scsiIDs = new HashMap<Integer, Boolean>();

        HashMap<Integer, Boolean> lunIDs = new HashMap<Integer, Boolean>();

        Device device = raidcmd.m_device;
        ArrayList aIQNs = null;
        ArrayList wwns = null;
        ArrayList<String> hostIDList = new ArrayList<String>();

        // An empty alias or group means that filter was not given.
        String aliasName = new String( "" );
        String group = new String( "" );

        // Options and triplets start after the kind and the ID, at token 3.
        int cnt = 3;
        boolean isVV = true;
        if ( strParams[1].equalsIgnoreCase( "vv" ) )
        {
            isVV = true;
        }
        else if ( strParams[1].equalsIgnoreCase( "si" ) )
        {
            isVV = false;
        }
        else
        {
            return RaidToolLib.invalidParamter( raidcmd, strParams[1] );
        }

        // Alias groups, IQNs (iSCSI devices) and WWNs (host-fibre devices) are reloaded before
        // names are resolved; if any reload throws, both lists are taken from the data manager as
        // they stand.
        try
        {
            device.updateAliasGroupSet();
            if ( device.isISCSI() )
            {
                device.getAllISCSIHostAttribute();
                aIQNs = device.dataManager.getEIObjects( 30 );
            }
            if ( device.isHCFibre() )
            {
                device.initWWNs();
                wwns = device.dataManager.getEIObjects( DataManager.WWN );
            }
        }
        catch ( Exception e1 )
        {
            e1.printStackTrace();
            aIQNs = device.dataManager.getEIObjects( 30 );
            wwns = device.dataManager.getEIObjects( DataManager.WWN );
        }

        try
        {
            // The ID is read as hexadecimal without a prefix (Long.parseLong rejects "0x"), e.g.
            // "1f" is 31, and must name an existing virtual volume or snapshot image.
            long id = Long.parseLong( strParams[2], 16 );
            if ( isVV )
            {
                if ( device.getVirtualVolObject( id ) == null )
                {
                    return RaidToolLib.notExist( raidcmd, "No such Virtual Volume: '" + strParams[2] + "'" );
                }
            }
            else
            {
                if ( device.getVirtualSnapshotObject( id ) == null )
                {
                    return RaidToolLib.notExist( raidcmd, "No such Snapshot image: '" + strParams[2] + "'" );
                }
            }

            vvIDs.put( id, Boolean.FALSE );
        }
        catch ( NumberFormatException e )
        {
            return RaidToolLib.invalidParamter( raidcmd, strParams[2] );
        }

        while ( cnt < strParams.length )
        {
            // Option prefixes match ignoring case; a repeated host= or group= keeps the last
            // value.
            if ( strParams[cnt].toLowerCase().startsWith( "host=" ) )
            {
                aliasName = strParams[cnt].substring( 5 );
                cnt++;
                continue;
            }
            else if ( strParams[cnt].toLowerCase().startsWith( "group=" ) )
            {
                group = strParams[cnt].substring( 6 );
                cnt++;
                continue;
            }
            else if ( strParams[cnt].equalsIgnoreCase( "-y" ) )
            {
                isPrompt = false;
                cnt++;
                continue;
            }

            // Whatever is left is read as a "channel scsi-id lun" triplet of decimal numbers; fewer
            // than three words left is an incomplete command. The cursor advances by 3 only after
            // all three parse.
            if ( cnt + 2 >= strParams.length )
            {
                return RaidToolLib.noRequiredParamter( raidcmd );
            }
            try
            {
                // Each triplet adds its values to three separate sets, so with two triplets the
                // scan accepts any mix of the collected channel, ID and LUN values.
                chIDs.put( Integer.parseInt( strParams[cnt] ), Boolean.FALSE );
            }
            catch ( NumberFormatException nfe )
            {
                return RaidToolLib.invalidParamter( raidcmd, strParams[cnt] );
            }
            try
            {
                scsiIDs.put( Integer.parseInt( strParams[cnt + 1] ), Boolean.FALSE );
            }
            catch ( NumberFormatException nfe )
            {
                return RaidToolLib.invalidParamter( raidcmd, strParams[cnt + 1] );
            }
            try
            {
                lunIDs.put( Integer.parseInt( strParams[cnt + 2] ), Boolean.FALSE );
                cnt += 3;
            }
            catch ( NumberFormatException nfe )
            {
                return RaidToolLib.invalidParamter( raidcmd, strParams[cnt + 2] );
            }

        }

        // Host filter: with host= and group= both given, entries whose alias matches and whose
        // groups include the group; with one of them, entries matching that one. IQN IDs are
        // padded by convertHostID, WWN IDs are used as returned, and an empty result returns
        // notExist. With neither option hostIDList stays empty and every host passes the later
        // test.
        if ( aliasName.length() > 0 && group.length() > 0 )
        {
            if ( device.isISCSI() )
            {
                for ( IscsiIQN iqn : ( (ArrayList<IscsiIQN>) aIQNs ) )
                {
                    iqn.updateGroupSet();
                    if ( iqn.getAliasName().equalsIgnoreCase( aliasName ) == true )
                    {
                        String grps[] = iqn.getGroups();
                        boolean isExist = false;
                        for ( int x = 0; x < grps.length; x++ )
                        {
                            if ( grps[x].equalsIgnoreCase( group ) )
                            {
                                isExist = true;
                                break;
                            }
                        }
                        if ( isExist == true )
                        {
                            hostIDList.add( convertHostID( iqn.getHexIdString() ) );
                        }
                    }
                }
            }
            if ( device.isHCFibre() )
            {
                for ( wwnObject wwn : ( (ArrayList<wwnObject>) wwns ) )
                {
                    wwn.updateGroupSet();
                    if ( wwn.getAliasName().equalsIgnoreCase( aliasName ) == true )
                    {
                        String grps[] = wwn.getGroups();
                        boolean isExist = false;
                        for ( int x = 0; x < grps.length; x++ )
                        {
                            if ( grps[x].equalsIgnoreCase( group ) )
                            {
                                isExist = true;
                                break;
                            }
                        }
                        if ( isExist == true )
                        {
                            hostIDList.add( wwn.getHostId() );
                        }
                    }
                }
            }

            if ( hostIDList.size() == 0 )
            {
                return RaidToolLib.notExist( raidcmd, "No such IQN/wwn: alias name=\"" + aliasName + "\", group=\"" + group + "\"" );
            }
        }

        else if ( aliasName.length() > 0 )
        {
            if ( device.isISCSI() )
            {
                for ( IscsiIQN iqn : ( (ArrayList<IscsiIQN>) aIQNs ) )
                {
                    iqn.updateGroupSet();
                    if ( iqn.getAliasName().equalsIgnoreCase( aliasName ) == true )
                    {
                        hostIDList.add( convertHostID( iqn.getHexIdString() ) );
                    }
                }
            }
            if ( device.isHCFibre() )
            {
                for ( wwnObject wwn : ( (ArrayList<wwnObject>) wwns ) )
                {
                    wwn.updateGroupSet();
                    if ( wwn.getAliasName().equalsIgnoreCase( aliasName ) == true )
                    {
                        hostIDList.add( wwn.getHostId() );
                    }
                }
            }

            if ( hostIDList.size() == 0 )
            {
                return RaidToolLib.notExist( raidcmd, "No such IQN/wwn: alias name=\"" + aliasName + "\"" );
            }
        }
        else if ( group.length() > 0 )
        {
            if ( device.isISCSI() )
            {
                for ( IscsiIQN iqn : ( (ArrayList<IscsiIQN>) aIQNs ) )
                {
                    iqn.updateGroupSet();
                    String grps[] = iqn.getGroups();
                    boolean isExist = false;
                    for ( int x = 0; x < grps.length; x++ )
                    {
                        if ( grps[x].equalsIgnoreCase( group ) )
                        {
                            isExist = true;
                            break;
                        }
                    }
                    if ( isExist == true )
                    {
                        hostIDList.add( convertHostID( iqn.getHexIdString() ) );
                    }
                }
            }
            if ( device.isHCFibre() )
            {
                for ( wwnObject wwn : ( (ArrayList<wwnObject>) wwns ) )
                {
                    wwn.updateGroupSet();
                    String grps[] = wwn.getGroups();
                    boolean isExist = false;
                    for ( int x = 0; x < grps.length; x++ )
                    {
                        if ( grps[x].equalsIgnoreCase( group ) )
                        {
                            isExist = true;
                            break;
                        }
                    }
                    if ( isExist == true )
                    {
                        hostIDList.add( wwn.getHostId() );
                    }
                }
            }
            if ( hostIDList.size() == 0 )
            {
                return RaidToolLib.notExist( raidcmd, "No such IQN/wwn: group=\"" + group + "\"" );
            }
        }

        try
        {
            // Channels, host LUN tables and snapshot objects are reloaded before the scan;
            // failures are ignored.
            device.initAllChannels();
            device.initAllHostLuns();
            device.initAllSASAndBASAndBAT();
        }
        catch ( Exception e2 )
        {
        }

        try
        {
            Channel chs[] = device.getHostChannel();
            ArrayList<LunPackage> mapToDel = new ArrayList<LunPackage>();

            for ( Channel ch : chs )
            {
                // The channel filter compares physical channel numbers, while the LUN lookup below
                // is addressed by logical channel number.
                if ( chIDs.size() > 0 )
                {
                    if ( chIDs.get( ch.getPhysicalChannelNumber() ) == null )
                    {
                        continue;
                    }
                }

                // LUNs 0 to getMaxSupportLun() - 1 are probed for each primary host ID
                // (getHostIdList(true)) and then for each secondary one (false).
                int lunCnt = ch.getMaxSupportLun();

                int pids[] = ch.getHostIdList( true );
                int sids[] = ch.getHostIdList( false );

                for ( Integer pid : pids )
                {
                    if ( scsiIDs.size() > 0 )
                    {
                        if ( scsiIDs.get( pid ) == null )
                        {
                            continue;
                        }
                    }

                    for ( Integer lun = 0; lun < lunCnt; lun++ )
                    {
                        if ( lunIDs.size() > 0 )
                        {
                            if ( lunIDs.get( lun ) == null )
                            {
                                continue;
                            }
                        }

                        Vector<LunPackage> lunPacks = device.getHostLun( ch.getLogicalChannelNumber(), pid, lun );

                        // vvIDs holds the single parsed ID at this point, so this test always
                        // passes and the package filter runs.
                        if ( vvIDs.size() > 0 )
                        {
                            for ( LunPackage lunPack : lunPacks )
                            {
                                // only packages of type 2 are considered
                                if ( lunPack.getPackageType() != 2 )
                                {
                                    continue;
                                }

                                // A package is kept when its snapshot volume ID is the target and,
                                // if a host filter was resolved, its host ID equals one of the
                                // resolved IDs ignoring case.
                                if ( vvIDs.get( lunPack.getSnapshotLVolId() ) != null )
                                {
                                    boolean toDel = false;
                                    if ( hostIDList.size() != 0 )
                                    {
                                        for ( String hostID : hostIDList )
                                        {
                                            if ( hostID.equalsIgnoreCase( lunPack.getHostId() ) )
                                            {
                                                toDel = true;
                                                break;
                                            }
                                        }
                                    }
                                    else
                                        toDel = true;

                                    if ( toDel )
                                        mapToDel.add( lunPack );
                                }
                            }
                        }
                    }
                }

                // The same scan for the secondary host IDs of the channel.
                for ( Integer sid : sids )
                {
                    if ( scsiIDs.size() > 0 )
                    {
                        if ( scsiIDs.get( sid ) == null )
                        {
                            continue;
                        }
                    }

                    for ( Integer lun = 0; lun < lunCnt; lun++ )
                    {
                        if ( lunIDs.size() > 0 )
                        {
                            if ( lunIDs.get( lun ) == null )
                            {
                                continue;
                            }
                        }

                        Vector<LunPackage> lunPacks = device.getHostLun( ch.getLogicalChannelNumber(), sid, lun );

                        if ( vvIDs.size() > 0 )
                        {
                            for ( LunPackage lunPack : lunPacks )
                            {
                                if ( lunPack.getPackageType() != 2 )
                                {
                                    continue;
                                }

                                if ( vvIDs.get( lunPack.getSnapshotLVolId() ) != null )
                                {
                                    boolean toDel = false;
                                    if ( hostIDList.size() != 0 )
                                    {
                                        for ( String hostID : hostIDList )
                                        {
                                            if ( hostID.equalsIgnoreCase( lunPack.getHostId() ) )
                                            {
                                                toDel = true;
                                                break;
                                            }
                                        }
                                    }
                                    else
                                        toDel = true;

                                    if ( toDel )
                                        mapToDel.add( lunPack );
                                }
                            }
                        }
                    }
                }

            }

            // No match: the message names the mapping when a triplet was given, otherwise the
            // target volume or image.
            if ( mapToDel.size() == 0 )
            {
                if ( chIDs.size() > 0 )
                {
                    return RaidToolLib.notExist( raidcmd, "No such mapping" );
                }
                else if ( isVV )
                {
                    return RaidToolLib.notExist( raidcmd, "No mapping for this Virtual Volume: '" + strParams[2] + "'" );
                }
                else
                {
                    return RaidToolLib.notExist( raidcmd, "No mapping for this Snapshot Image: '" + strParams[2] + "'" );
                }
            }

            if ( isPrompt )
            {
                try
                {
                    // The confirmation runs a nested "show map" listing the matched host IDs; with
                    // a triplet it passes the first key of each set, which with several values
                    // depends on HashMap order. A nested result of 1 ends the command with Fail;
                    // exceptions there are ignored.
                    int tmpretCode = -1;
                    String hostIdList = new String( "" );

                    for ( LunPackage lunPack : mapToDel )
                    {
                        if ( hostIdList.length() > 0 )
                        {
                            hostIdList += ( "," + lunPack.getHostId() );
                        }
                        else
                            hostIdList = lunPack.getHostId();
                    }

                    if ( chIDs.size() > 0 )
                    {
                        int chID = chIDs.keySet().iterator().next();
                        int scsiID = scsiIDs.keySet().iterator().next();
                        int lunID = lunIDs.keySet().iterator().next();
                        tmpretCode = raidcmd.executeCommand( "show map " + strParams[1] + "=" + strParams[2] + " channel=" + chID + " id=" + scsiID + " lun=" + lunID + " hostidlist=" + hostIdList + " -status" );
                    }
                    else
                        tmpretCode = raidcmd.executeCommand( "show map " + strParams[1] + "=" + strParams[2] + " hostidlist=" + hostIdList + " -status" );

                    if ( tmpretCode == 1 )
                    {
                        return RaidToolLib.Fail( raidcmd );
                    }

                }
                catch ( Exception e )
                {

                }
                PromptMessage prompt = new PromptMessage( raidcmd, "Are you sure to Un-Map lun ? (y or n)" );
                if ( prompt.DoAsk( "y", "n" ) == false )
                    return RaidToolLib.userAbort( raidcmd );
            }

            // Sorts by entry index, highest first: indexes 3, 7, 5 are cleared as 7, 5, 3. A
            // comparison that throws counts as equal.
            Collections.sort( mapToDel, new Comparator<LunPackage>()
            {
                @Override
                public int compare( LunPackage arg0, LunPackage arg1 )
                {
                    try
                    {
                        if ( arg0.getEntryIndex() > arg1.getEntryIndex() )
                            return -1;
                        else if ( arg0.getEntryIndex() < arg1.getEntryIndex() )
                            return 1;

                    }
                    catch ( Exception e )
                    {

                    }
                    return 0;
                }
            } );

            // Each match is cleared with setHostLun using its own channel, SCSI ID, LUN, entry
            // index, volume and partition, with -1 as the fifth argument. A failure part way
            // leaves earlier entries cleared.
            for ( LunPackage lunPack : mapToDel )
            {
                device.setHostLun( lunPack.getLogicalChlNum(), lunPack.getScsiID(), lunPack.getLunNo(), lunPack.getEntryIndex(), -1, lunPack.getLogicalVolumeId(), lunPack.getPartitionNo() );
            }
        }
        catch ( EIException ee )
        {
            // Device exceptions anywhere in the scan or clearing go to RaidToolLib.EIException,
            // all others to Fail.
            return RaidToolLib.EIException( raidcmd );
        }
        catch ( Exception ae )
        {
            return RaidToolLib.Fail( raidcmd );
        }

        return RaidToolLib.Successful( raidcmd );

    }

    /**
     * Returns the logical number of the first channel in the list fetched with key 10 whose mode
     * is Channel.HOST and whose physical number matches, or -1 when none does.
     */
    public int getChannelLogicalFromPhysicalNumber( RaidCmd raidcmd, int physical )
    {
        int ret = -1;
        ArrayList chls = raidcmd.m_device.dataManager.getEIObjects( 10 );
        Iterator iter = chls.iterator();

        while ( iter.hasNext() )
        {
            Channel ch = (Channel) iter.next();

            if ( ( ch.getDriveHostMode() == Channel.HOST ) && ( ch.getPhysicalChannelNumber() == physical ) )
            {
                ret = ch.getLogicalChannelNumber();
                break;
            }
        }
        return ret;
    }

    /**
     * Parses "bartsc <hex uid> [-y]" and deletes the matching SAS through deleteSAS. SAS, BAS and
     * BAT data are reloaded first; a reload failure is printed and the stored list is used. The
     * uid is read without a 0x prefix, so "1a2b" is accepted and "0x1a2b" returns 5.
     */
    private int DeleteSectionAllocSystem( RaidCmd raidcmd, String[] arrayParms )
    {
        boolean bPrompt = true;
        long SASUid = 0;

        try
        {
            raidcmd.m_device.initAllSASAndBASAndBAT();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        if ( arrayParms.length < 2 )
        {
            stdOP.setValues( "", 1, 3, raidcmd.getProperty( "general_output_use_help" ), null, null );
            raidcmd.println( stdOP.getOutput() );
            return 3;
        }

        // A third token is allowed only as -y and a fourth never; either case reports
        // arrayParms[2] with 5.
        if ( arrayParms.length >= 3 )
        {
            if ( ( arrayParms.length == 3 ) && ( arrayParms[2].equalsIgnoreCase( "-y" ) ) )
                bPrompt = false;

            else
            {
                stdOP.setValues( "", 1, 5, arrayParms[2], null, null );
                raidcmd.println( stdOP.getOutput() );
                return 5;
            }

        }

        try
        {
            SASUid = Long.parseLong( arrayParms[1], 16 );
        }
        catch ( NumberFormatException nfe )
        {
            stdOP.setValues( "", 1, 5, "'" + arrayParms[1] + "'", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 5;
        }

        ArrayList SASs = raidcmd.m_device.dataManager.getEIObjects( 20 );
        boolean NotFound = true;
        SAS sas = null;

        // Linear search of the list fetched with key 20 by getSASUid; no match prints 11 with the
        // uid echoed in hex.
        for ( int i = 0; i < SASs.size(); i++ )
        {
            if ( ( (SAS) SASs.get( i ) ).getSASUid() == SASUid )
            {
                sas = (SAS) SASs.get( i );
                NotFound = false;
                break;
            }
        }

        if ( NotFound == true )
        {
            stdOP.setValues( "", 1, 11, raidcmd.getProperty( "command_show_SC_sc_not_found" ) + " '" + Long.toHexString( SASUid ) + "'", null, null );
            raidcmd.println( stdOP.getOutput() );

            return stdOP.getRetCode();
        }

        return deleteSAS( raidcmd, sas, bPrompt );
    }

    /**
     * Syntax: bartss policy 0x<set-uid> [policyid=0x<id>,0x<id>...] [-y]. The given policies are
     * removed from the set's backup list, or the whole list is cleared when no policyid is given,
     * and the result is written back.
     */
    private int DeleteBASSchedule( RaidCmd raidcmd, String[] arrayParms )
    {
        boolean bPrompt = true;
        boolean found = false;
        long BASUid = -1;
        BAS bas = null;
        long IDs[] = null;

        // Refused before any parsing when RaidToolLib reports that snapshot scheduling is not
        // supported.
        if ( RaidToolLib.isSnapshotSchedulingSupported() == false )
        {
            return RaidToolLib.notSupportFW( raidcmd );
        }

        // Sets come from the list fetched with key 22; an empty list ends the command through
        // notExist.
        ArrayList aBASs = raidcmd.m_device.dataManager.getEIObjects( 22 );

        if ( aBASs.size() == 0 )
        {
            return RaidToolLib.notExist( raidcmd, raidcmd.getProperty( "command_remove_no_snapshot_set" ) );
        }

        // Tokens are read in any order; ones that are neither -y, policyid= nor a 0x/0X set uid
        // are skipped without error.
        for ( int i = 1; i < arrayParms.length; ++i )
        {
            if ( arrayParms[i].equalsIgnoreCase( "-y" ) )
            {
                bPrompt = false;
            }
            else if ( arrayParms[i].startsWith( "policyid=" ) )
            {
                String idString = "";

                // The remaining tokens but -y are concatenated, so IDs split by spaces still form
                // one comma list. The first entry carries the "policyid=" prefix, and the others
                // need a 0x/0X prefix.
                for ( int j = i; j < arrayParms.length; j++ )
                {
                    if ( !arrayParms[j].equalsIgnoreCase( "-y" ) )
                        idString += arrayParms[j];
                }

                idString.replaceAll( " ", "" );
                String[] tmpIDs = idString.split( "," );
                IDs = new long[tmpIDs.length];
                for ( int j = 0; j < IDs.length; j++ )
                {
                    IDs[j] = -1;
                }

                // Each comma entry becomes a hex ID, with slots starting at -1. For
                // "policyid=0x1f,0x20" the entries are "policyid=0x1f" (11 prefix characters
                // dropped) and "0x20", giving {31, 32}. The "policyid=0x" prefix is matched
                // case-sensitively; an entry with neither prefix returns invalidParamter.
                for ( int j = 0; j < tmpIDs.length; ++j )
                {
                    if ( tmpIDs[j].startsWith( "policyid=0x" ) )
                    {
                        IDs[j] = Long.parseLong( tmpIDs[j].substring( 11 ), 16 );
                    }
                    else if ( tmpIDs[j].toUpperCase().startsWith( "0X" ) )
                    {
                        IDs[j] = Long.parseLong( tmpIDs[j].substring( 2 ), 16 );
                    }
                    else
                    {
                        return RaidToolLib.invalidParamter( raidcmd, raidcmd.getProperty( "command_remove_snapshot_policy_start" ) );
                    }
                }
            }
            else if ( arrayParms[i].toUpperCase().startsWith( "0X" ) )
            {
                // The set uid is hex after the two-character prefix; no matching set returns
                // notExist naming the token.
                BASUid = Long.parseLong( arrayParms[i].substring( 2 ), 16 );

                for ( int j = 0; j < aBASs.size(); j++ )
                {
                    if ( ( (BAS) aBASs.get( j ) ).getBASUid() == BASUid )
                    {
                        bas = (BAS) aBASs.get( j );
                        found = true;
                        break;
                    }

                }

                if ( found == false )
                {
                    return RaidToolLib.notExist( raidcmd, raidcmd.getProperty( "command_show_SS_ss_not_found" ) + " '" + arrayParms[i] + "'" );
                }
            }
        }

        // A set uid is required even when policy IDs are given.
        if ( bas == null )
        {
            return RaidToolLib.noRequiredParamter( raidcmd );
        }

        // Each ID must match at least one backup uid in bas.backups, and every match is removed;
        // an ID with no match returns notExist with the ID in hex. The edits are made in memory
        // and written by deleteBASSchedule.
        if ( IDs != null )
        {
            for ( int j = 0; j < IDs.length; j++ )
            {
                boolean foundBackup = false;
                if ( IDs[j] != -1 )
                {
                    for ( int i = 0; i < bas.backups.size(); ++i )
                    {
                        BackupSchedule backup = (BackupSchedule) bas.backups.get( i );

                        if ( backup.uid == IDs[j] )
                        {
                            foundBackup = true;
                            bas.backups.remove( backup );
                        }
                    }
                }

                if ( !foundBackup )
                {
                    return RaidToolLib.notExist( raidcmd, raidcmd.getProperty( "command_remove_policy_specified_not_find" ) + " '" + Long.toHexString( IDs[j] ) + "'" );
                }
            }
        }
        else
        {
            // Without policyid= the whole backup list is cleared, so the write-back removes every
            // policy of the set.
            bas.backups.clear();
        }

        return deleteBASSchedule( raidcmd, bas, bPrompt );
    }

    /**
     * Parses "bartss <hex uid> [-y]" (reached through DeleteBASObject for any second token other
     * than policy), reloads snapshot data, finds the BAS in the list fetched with key 22 and hands
     * it to deleteBAS. The uid has no 0x prefix; no match prints 11 with the uid in hex.
     */
    private int DeleteBlockAssocSet( RaidCmd raidcmd, String[] arrayParms )
    {
        boolean bPrompt = true;
        long BASUid = 0;

        if ( arrayParms.length < 2 )
        {
            stdOP.setValues( "", 1, 3, raidcmd.getProperty( "general_output_use_help" ), null, null );
            raidcmd.println( stdOP.getOutput() );
            return 3;
        }

        if ( arrayParms.length >= 3 )
        {
            if ( ( arrayParms.length == 3 ) && ( arrayParms[2].equalsIgnoreCase( "-y" ) ) )
                bPrompt = false;

            else
            {
                stdOP.setValues( "", 1, 5, arrayParms[2], null, null );
                raidcmd.println( stdOP.getOutput() );
                return 5;
            }

        }

        try
        {
            BASUid = Long.parseLong( arrayParms[1], 16 );
        }
        catch ( NumberFormatException nfe )
        {
            stdOP.setValues( "", 1, 5, " '" + arrayParms[1] + "'", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 5;
        }

        try
        {
            raidcmd.m_device.initAllSASAndBASAndBAT();
        }
        catch ( Exception ex )
        {
        }

        ArrayList BASs = raidcmd.m_device.dataManager.getEIObjects( 22 );
        boolean NotFound = true;
        BAS bas = null;

        for ( int i = 0; i < BASs.size(); i++ )
        {
            if ( ( (BAS) BASs.get( i ) ).getBASUid() == BASUid )
            {
                bas = (BAS) BASs.get( i );
                NotFound = false;
                break;
            }
        }

        if ( NotFound == true )
        {
            stdOP.setValues( "", 1, 11, raidcmd.getProperty( "command_remove_ss_specified_not_find" ) + " '" + Long.toHexString( BASUid ) + "'", null, null );
            raidcmd.println( stdOP.getOutput() );

            return stdOP.getRetCode();
        }

        return deleteBAS( raidcmd, bas, bPrompt );
    }

    /**
     * Parses "bart <hex uid> [-y]", finds the BAT in the list fetched with key 23 without
     * reloading it first, and hands it to deleteBAT; no match prints 11 with the uid in hex.
     */
    private int DeleteBlockAssocTable( RaidCmd raidcmd, String[] arrayParms )
    {
        boolean bPrompt = true;
        long BATUid = 0;

        if ( arrayParms.length < 2 )
        {
            stdOP.setValues( "", 1, 3, raidcmd.getProperty( "general_output_use_help" ), null, null );
            raidcmd.println( stdOP.getOutput() );
            return 3;
        }

        if ( arrayParms.length >= 3 )
        {
            if ( ( arrayParms.length == 3 ) && ( arrayParms[2].equalsIgnoreCase( "-y" ) ) )
                bPrompt = false;
            else
            {
                stdOP.setValues( "", 1, 5, arrayParms[2], null, null );
                raidcmd.println( stdOP.getOutput() );
                return 5;
            }

        }

        try
        {
            BATUid = Long.parseLong( arrayParms[1], 16 );
        }
        catch ( NumberFormatException nfe )
        {
            stdOP.setValues( "", 1, 5, " '" + arrayParms[1] + "'", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 5;
        }

        ArrayList<BAT> BATs = raidcmd.m_device.dataManager.getEIObjects( 23 );
        boolean NotFound = true;
        BAT bat = null;

        for ( int i = 0; i < BATs.size(); i++ )
        {
            if ( BATs.get( i ).getBATUid() == BATUid )
            {
                bat = BATs.get( i );
                NotFound = false;
                break;
            }
        }

        if ( NotFound == true )
        {
            stdOP.setValues( "", 1, 11, raidcmd.getProperty( "command_remove_snapshot_image_specified_not_find" ) + " '" + Long.toHexString( BATUid ) + "'", null, null );
            raidcmd.println( stdOP.getOutput() );

            return stdOP.getRetCode();
        }

        return deleteBAT( raidcmd, bat, bPrompt );
    }

    /**
     * Parses "schedule <n>" with exactly one argument and clears the n-th scheduled task. n counts
     * from 1 over only the ScheduleDescriptor entries of getScheduledTaskList, in list order; the
     * descriptor's identifier, not n, is passed to clearScheduledTask.
     */
    private int DeleteTaskSchedule( RaidCmd raidcmd, String[] arrayParms )
    {
        int idx = -1;
        Vector v = null;

        if ( arrayParms.length < 2 )
        {
            stdOP.setValues( "", 1, 3, "", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 3;
        }

        if ( arrayParms.length > 2 )
        {
            stdOP.setValues( "", 1, 5, "", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 5;
        }

        try
        {
            idx = Integer.parseInt( arrayParms[1] );
        }
        catch ( NumberFormatException nfe )
        {
            stdOP.setValues( "", 1, 5, "'" + arrayParms[1] + "'", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 5;
        }

        try
        {
            v = raidcmd.m_device.getScheduledTaskList();
            ArrayList<ScheduleDescriptor> schDess = new ArrayList<ScheduleDescriptor>();
            for ( Object o : v )
            {
                if ( o instanceof ScheduleDescriptor )
                {
                    schDess.add( ( (ScheduleDescriptor) o ) );
                }
            }

            // Values above 20 return 5 before the range check.
            if ( idx > 20 )
            {
                stdOP.setValues( "", 1, 5, " '" + idx + "'", null, null );
                raidcmd.println( stdOP.getOutput() );
                return stdOP.getRetCode();

            }

            // With 3 descriptors, "schedule 2" clears the second one's identifier, while 0, a
            // negative value or 4 returns 11.
            if ( ( v != null ) && ( idx > 0 ) && ( idx <= schDess.size() ) )
            {
                int seqNum = schDess.get( idx - 1 ).getIdentifier();

                raidcmd.m_device.clearScheduledTask( seqNum );
            }
            else
            {
                stdOP.setValues( "", 1, 11, raidcmd.getProperty( "command_remove_schedule_job" ) + " '" + idx + "'", null, null );
                raidcmd.println( stdOP.getOutput() );
                return stdOP.getRetCode();

            }

        }
        catch ( AgentException ae )
        {
            stdOP.setValues( "", 1, 1, "", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 1;
        }
        catch ( EIException ee )
        {
            stdOP.setValues( "", 1, 21, "", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 21;
        }

        stdOP.setValues( "", 1, 0, "", null, null );
        raidcmd.println( stdOP.getOutput() );

        return 0;
    }

    /**
     * Parses "vs <hex uid> [-y]" and deletes the matching SMS after reloading SMS and SMP data. A
     * missing SMS returns 5 with the uid printed in decimal, since a long joined to a string is
     * decimal: "ff" shows as 255. A delMe failure returns 1, any other exception 21.
     */
    private int deleteVS( RaidCmd raidcmd, String[] arrayParms )
    {
        if ( arrayParms.length < 2 )
            return RaidToolLib.noRequiredParamter( raidcmd );

        if ( arrayParms.length > 3 )
            return RaidToolLib.invalidParamter( raidcmd, arrayParms[2] );

        long vsID = 0;
        try
        {
            vsID = Long.parseLong( arrayParms[1], 16 );
        }
        catch ( NumberFormatException nfe )
        {
            RaidToolLib.invalidParamter( raidcmd, " '" + arrayParms[1] + "'" );
            return 5;
        }

        try
        {
            raidcmd.m_device.initAllSMSAndSMP();
            ArrayList<SMS> tmpSMSs = raidcmd.m_device.dataManager.getEIObjects( 31 );
            boolean smsFound = false;
            SMS targetSMS = null;
            for ( int i = 0; i < tmpSMSs.size(); i++ )
            {
                if ( tmpSMSs.get( i ).getSMSUid() == vsID )
                {
                    targetSMS = tmpSMSs.get( i );
                    smsFound = true;
                    break;
                }
            }
            if ( !smsFound )
            {
                stdOP.setValues( "", 1, 5, raidcmd.getProperty( "command_set_vc_not_found" ) + "'" + vsID + "'", null, null );
                raidcmd.println( stdOP.getOutput() );
                return 5;
            }

            boolean needPrompt = true;
            // Without a third token needPrompt is still true, so the else branch always shows the
            // set and asks.
            if ( arrayParms.length == 3 )
            {
                if ( arrayParms[2].equalsIgnoreCase( "-y" ) )
                    needPrompt = false;
                else
                    return RaidToolLib.invalidParamter( raidcmd, arrayParms[2] );
            }
            else if ( needPrompt )
            {
                ArrayList<SMS> tmpArray = new ArrayList<SMS>();
                tmpArray.add( targetSMS );
                raidcmd.println( SHOW.getVolumeSetOutput( raidcmd, tmpArray ).getOutput() );
                PromptMessage prompt = new PromptMessage( raidcmd, "Are you sure to stop specified volume set above ? (y or n)" );
                if ( prompt.DoAsk( "y", "n" ) == false )
                    return RaidToolLib.userAbort( raidcmd );
            }

            try
            {
                targetSMS.delMe();
            }
            catch ( Exception eei )
            {
                stdOP.setValues( "", 1, 1, "", null, null );
                raidcmd.println( stdOP.getOutput() );
                return 1;
            }
        }
        catch ( Exception ex )
        {
            stdOP.setValues( "", 1, 21, "", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 21;
        }

        stdOP.setValues( "", 1, 0, "", null, null );
        raidcmd.println( stdOP.getOutput() );
        return 0;
    }

    /**
     * Deletes a volume pair (SMP) given as "replica <hex uid> | #<index> [-y] [-wake]". It finds
     * the device holding the pair's destination, deletes the pair on the source and, when remote,
     * its copy on the target, then removes the source SMS if nothing uses it, the target SMS and
     * host-info assignments for the target media, and by default waits up to 120 s for the remote
     * media extent to go away.
     */
    private int deleteReplica( RaidCmd raidcmd, String[] arrayParms )
    {
        if ( arrayParms.length < 2 )
            return RaidToolLib.noRequiredParamter( raidcmd );

        if ( arrayParms.length > 3 )
        {
            if ( !arrayParms[3].equalsIgnoreCase( "-y" ) && !arrayParms[3].equalsIgnoreCase( "-wake" ) )
            {
                return RaidToolLib.invalidParamter( raidcmd, arrayParms[3] );
            }
        }

        Device srcDevice = raidcmd.m_device;

        // Pair, media extent, remote extent and host info data are reloaded; failures are ignored.
        try
        {
            srcDevice.initAllSMSAndSMP();
            srcDevice.initAllMediaExtentId();
            srcDevice.initRemoteMediaExtents();
            srcDevice.initAllExtendedHostInfo();
        }
        catch ( Exception ex )
        {
        }

        long smpId = 0;
        int smpIdx = -1;
        boolean needPrompt = true;
        boolean sleep = true;
        // 120 * 1000 = 120000 ms, the upper bound on the wait at the end.
        int sleepTime = 120 * 1000;

        try
        {
            // "#3" selects position 3 in the pair list; any other form is a hex uid without
            // prefix.
            if ( arrayParms[1].startsWith( "#" ) )
                smpIdx = Integer.parseInt( arrayParms[1].substring( 1 ) );
            else
                smpId = Long.parseLong( arrayParms[1], 16 );

        }
        catch ( NumberFormatException nfe )
        {
            return RaidToolLib.invalidParamter( raidcmd, arrayParms[1] );
        }

        if ( arrayParms.length > 2 )
        {
            // Option tokens may come in any order; unknown ones return invalidParamter.
            for ( int i = 2; i < arrayParms.length; i++ )
            {
                if ( arrayParms[i].equalsIgnoreCase( "-y" ) )
                    needPrompt = false;
                else if ( arrayParms[i].equalsIgnoreCase( "-wake" ) )
                    sleep = false;
                else
                    return RaidToolLib.invalidParamter( raidcmd, arrayParms[i] );
            }
        }

        try
        {
            SMP smp = null;
            // A position is used only when it lies below getSMPCount(); otherwise the pair is
            // looked up by smpId, which stays 0 for the '#' form.
            if ( smpIdx >= 0 && smpIdx < srcDevice.getSMPCount() )
            {
                smp = (SMP) srcDevice.dataManager.getEIObjects( 32 ).get( smpIdx );
            }
            else
                smp = srcDevice.getSMPObject( smpId );

            if ( smp == null )
                return RaidToolLib.notExist( raidcmd, "No such Volume Pair: '" + arrayParms[1] + "'" );

            Device targetDevice = null;
            // Target lookup: if the destination SMS's affiliated media ID is a virtual volume on
            // this device, this device is the target; otherwise a remote media extent with that ID
            // leads to a device in the pool. Any failure leaves targetDevice null.
            try
            {
                SMS dstSMS = srcDevice.getSMSObject( smp.getDstSMSUid() );

                if ( dstSMS != null )
                {
                    if ( srcDevice.getVirtualVolObject( dstSMS.getAffLogicalMediaId() ) != null )
                    {
                        targetDevice = srcDevice;
                    }
                    else
                    {
                        RemoteMediaExtent rME = srcDevice.getRemoteMeByAffId( dstSMS.getAffLogicalMediaId() );
                        if ( rME != null )
                        {
                            targetDevice = RaidToolLib.getDeviceByUID( rME.getDeviceUid() );
                        }
                    }
                }
            }
            catch ( Exception e )
            {
            }

            // An unknown target needs an extra confirmation unless -y is given; with -y the
            // deletion goes on with the source side alone.
            if ( targetDevice == null && needPrompt )
            {
                PromptMessage prompt = new PromptMessage( raidcmd, "Can't reach the target device, are you sure to continue? (y or n)" );
                if ( prompt.DoAsk( "y", "n" ) == false )
                    return RaidToolLib.userAbort( raidcmd );
            }

            SMP dsmp = null;
            boolean isRemote = false;

            // A target that is another device is reloaded and searched for the pair with the same
            // uid; that copy is deleted too, and isRemote enables the wait.
            if ( targetDevice != null && targetDevice.uid != srcDevice.uid )
            {
                targetDevice.initAllSMSAndSMP();
                targetDevice.initAllMediaExtentId();
                targetDevice.initRemoteMediaExtents();
                targetDevice.initAllExtendedHostInfo();
                dsmp = targetDevice.getSMPObject( smp.getSMPUid() );
                isRemote = true;
            }

            SMS srcSMS = smp.getSrcSMS();
            SMS targetSMS = smp.getDestSMS();

            // SMS links missing on the local pair are filled from the target's copy.
            if ( srcSMS == null && dsmp != null )
                srcSMS = dsmp.getSrcSMS();

            if ( targetSMS == null && dsmp != null )
                targetSMS = dsmp.getDestSMS();

            if ( needPrompt )
            {
                ArrayList<SMP> tmpArray = new ArrayList<SMP>();
                tmpArray.add( smp );
                raidcmd.println( SHOW.getReplicaOutput( raidcmd, tmpArray, false ).getOutput() );
                PromptMessage prompt = new PromptMessage( raidcmd, "Are you sure to delete specified Volume Pair? (y or n)" );
                if ( prompt.DoAsk( "y", "n" ) == false )
                    return RaidToolLib.userAbort( raidcmd );
            }

            // The target media ID is read before the deletions, since targetSMS itself is deleted
            // below.
            long targetSMSMediaID = 0;

            if ( targetSMS != null )
                targetSMSMediaID = targetSMS.getAffLogicalMediaId();

            // The pair is deleted on the source and, when found, its copy on the target.
            RaidToolLibVirtual.delSMPProcess( smp );
            if ( dsmp != null )
                RaidToolLibVirtual.delSMPProcess( dsmp );

            // Pairs are reloaded so the usage test below no longer sees the deleted pair.
            try
            {
                srcDevice.initAllSMSAndSMP();
            }
            catch ( Exception e )
            {
            }

            try
            {
                if ( srcSMS != null )
                {
                    // The source SMS is deleted only when this device no longer lists it as source
                    // or target of any pair; errors are ignored.
                    if ( !RaidToolLibVirtual.isSrcSMS( srcDevice, srcSMS.getAffLogicalMediaId() ) && !RaidToolLibVirtual.isTargetSMS( srcDevice, srcSMS.getAffLogicalMediaId() ) )
                    {
                        RaidToolLibVirtual.delSMSProcess( srcSMS, srcSMS.device );
                    }
                }
            }
            catch ( Exception e )
            {
            }

            try
            {
                // The target SMS is deleted whenever one was found, without a usage test; errors
                // are ignored.
                if ( targetSMS != null )
                {
                    RaidToolLibVirtual.delSMSProcess( targetSMS, targetSMS.device );
                }
            }
            catch ( Exception e )
            {
            }

            // Host-info assignments on the target are cleared for media extent entries (key 42)
            // naming the target BAT or the BAT it was created for, only when the target is known
            // and a remote extent exists for the media ID.
            RemoteMediaExtent remoteMe = srcDevice.getRemoteMeByAffId( targetSMSMediaID );
            if ( targetDevice != null && remoteMe != null )
            {
                BAT vv = targetDevice.getBATObject( targetSMSMediaID );
                BAT batForCreateSAS = vv != null ? vv.getBelongBATForCreateSAS() : null;

                ArrayList<MediaExtentId> meIds = targetDevice.dataManager.getEIObjects( 42 );
                for ( MediaExtentId meId : meIds )
                {
                    if ( ( vv != null && meId.getMediaExtentVolumeId() == vv.getBATUid() ) || ( batForCreateSAS != null && meId.getMediaExtentVolumeId() == batForCreateSAS.getBATUid() ) )
                    {
                        targetDevice.unSetMediaExtendedHostInfo( meId.source );
                    }
                }
            }

            try
            {
                // Unless -wake is given, a remote deletion polls the remote extent of the target
                // BAT every 5 s until it is gone or 120000 ms are spent, which is at most 24
                // polls. Errors here are ignored and the result stays success.
                if ( isRemote && sleep )
                {
                    if ( targetDevice != null )
                    {

                        BAT vv = targetDevice.getBATObject( targetSMSMediaID );
                        RemoteMediaExtent rMe = srcDevice.getRemoteMeByAffId( vv.getBATUid() );

                        // wait until the remote media extent disappears or the timeout runs out
                        int timeout = sleepTime;
                        while ( rMe != null && timeout > 0 )
                        {
                            srcDevice.initRemoteMediaExtents();
                            rMe = srcDevice.getRemoteMeByAffId( vv.getBATUid() );
                            try
                            {
                                Thread.sleep( 5000 );
                            }
                            catch ( Exception e )
                            {
                            }
                            timeout -= 5000;
                        }
                    }
                    else
                        Thread.sleep( sleepTime );
                }
            }
            catch ( Exception e )
            {

            }

        }
        catch ( EIException e )
        {
            return RaidToolLib.EIException( raidcmd );
        }
        catch ( Exception e )
        {
            return RaidToolLib.Fail( raidcmd );
        }
        return RaidToolLib.Successful( raidcmd );

    }

    /**
     * Normalises a hex host ID: upper case, left-padded with zeros to 16 characters. For "1a2b"
     * the 20-character "0000000000000000" + "1A2B" is cut to its last 16, giving
     * "0000000000001A2B"; IDs of 16 or more characters are only upper-cased.
     */
    private String convertHostID( String id )
    {
        id = id.toUpperCase();

        if ( id.length() < 16 )
        {
            String extStr = "0000000000000000";

            id = ( extStr + id ).substring( id.length(), 16 + id.length() );
        }

        return id;
    }

    /**
     * Parses "session <hex uid> [-y]" and removes that device from the session pool. Uid 0 is
     * rejected, and a declined prompt prints 17 instead of calling userAbort. The current device's
     * session is refused as in use; after removal the stored password is dropped once the pool no
     * longer holds the uid. A uid not in the pool returns InvalidTarget with the uid in decimal.
     */
    private int deleteSession( RaidCmd raidcmd, String[] strParams )
    {
        if ( strParams.length < 2 )
        {
            return RaidToolLib.noRequiredParamter( raidcmd );
        }

        if ( strParams.length > 3 )
        {
            return RaidToolLib.invalidParamter( raidcmd, strParams[3] );
        }

        long uid = 0;

        try
        {
            uid = Long.valueOf( strParams[1], 16 );
            if ( uid == 0 )
                return RaidToolLib.invalidParamter( raidcmd, strParams[1] );
        }
        catch ( NumberFormatException nfe )
        {
            RaidToolLib.invalidParamter( raidcmd, " '" + strParams[1] + "'" );
            return 5;
        }

        boolean prompt = true;
        if ( strParams.length == 3 )
        {
            if ( strParams[2].equalsIgnoreCase( "-y" ) == false )
            {
                return RaidToolLib.invalidParamter( raidcmd, strParams[2] );
            }

            prompt = false;
        }

        if ( prompt )
        {
            PromptMessage pt = new PromptMessage( raidcmd, "Are you sure to delete the session ? (y or n)" );
            if ( pt.DoAsk( "y", "n" ) == false )
            {
                stdOP.setValues( "", 1, 17, "", null, null );
                raidcmd.println( stdOP.getOutput() );
                return 17;
            }
        }

        Device dev = raidcmd.m_device;

        if ( RaidToolLib.isDevicePoolContains( uid ) == true )
        {
            if ( dev.uid == uid )
                return RaidToolLib.Fail( raidcmd, "The session is in use" );

            try
            {
                RaidToolLib.removeDeviceInPoolByUID( uid );

                if ( RaidToolLib.isDevicePoolContains( uid ) == false )
                    RaidToolLib.rmPwd( uid );
            }
            catch ( Exception e )
            {
                return RaidToolLib.EIException( raidcmd );
            }

            return RaidToolLib.Successful( raidcmd );
        }

        return RaidToolLib.InvalidTarget( raidcmd, String.valueOf( uid ) );
    }

    /**
     * Deletes a pool (a SAS from the list fetched with key 33) given as "pool <hex uid> | #<index>
     * [-y]". The pool is refused while it has busy BATs, volume pairs, virtual volumes or snapshot
     * images. After up to two confirmations it removes stale SMS objects, child SAS objects with
     * their BAS, the pool's BATs and BASs, then the pool itself, and last unassigns and deletes
     * the logical drives behind its media extents.
     */
    private int deletePool( RaidCmd raidcmd, String[] arrayParms )
    {
        if ( arrayParms.length < 2 )
            return RaidToolLib.noRequiredParamter( raidcmd );

        if ( arrayParms.length > 3 )
            return RaidToolLib.invalidParamter( raidcmd, arrayParms[3] );

        long poolID = 0;
        int poolIdx = -1;

        try
        {
            if ( arrayParms[1].startsWith( "#" ) )
                poolIdx = Integer.parseInt( arrayParms[1].substring( 1 ) );
            else
                poolID = Long.parseLong( arrayParms[1], 16 );

            // Hex 0 is refused, as is "#-1", which leaves both values at their defaults.
            if ( poolID == 0 && poolIdx == -1 )
                return RaidToolLib.invalidParamter( raidcmd, arrayParms[1] );
        }
        catch ( NumberFormatException nfe )
        {
            return RaidToolLib.invalidParamter( raidcmd, " '" + arrayParms[1] + "'" );
        }

        boolean prompt = true;
        if ( arrayParms.length == 3 )
        {
            if ( arrayParms[2].equalsIgnoreCase( "-y" ) == false )
                return RaidToolLib.invalidParamter( raidcmd, arrayParms[2] );

            prompt = false;
        }

        Device dev = raidcmd.m_device;

        try
        {
            // Snapshot objects, remote extents, media extent IDs and host LUNs are reloaded;
            // failures are ignored.
            dev.initAllSASAndBASAndBAT();
            dev.initRemoteMediaExtents();
            dev.initAllMediaExtentId();
            dev.initAllHostLuns();
        }
        catch ( Exception e )
        {
        }

        ArrayList<SAS> pools = dev.dataManager.getEIObjects( 33 );
        ArrayList<SAS> poolArray = new ArrayList<SAS>();
        boolean showList = false;
        SAS sas = null;

        // An in-range '#' position selects directly; otherwise the first pool whose uid equals
        // poolID is used.
        if ( poolIdx < 0 || poolIdx >= pools.size() )
        {
            for ( int i = 0; i < pools.size(); i++ )
            {
                SAS pool = pools.get( i );
                if ( poolID == pool.getSASUid() )
                {
                    poolArray.add( pool );
                    break;
                }
            }
        }
        else
            poolArray.add( pools.get( poolIdx ) );

        if ( poolArray.size() == 0 )
            return RaidToolLib.notExist( raidcmd, "No such pool: '" + arrayParms[1] + "'" );

        sas = poolArray.get( 0 );
        ArrayList<BAT> belongBATs = sas.getBelongBAT();
        // Ordinary BATs (not snapshot images, virtual volumes or async BATs) owned by a BAS with
        // affiliated media ID 0 must not have an operation in progress.
        for ( BAT bat : belongBATs )
        {
            BAS ownbas = bat.getOwnBAS();
            if ( bat.isVirtualSnapshot() || bat.isVirtualVolume() || bat.isBATForAsync() )
                continue;

            if ( ownbas != null && ownbas.getAffLogicalMediaId() == 0 )
            {
                if ( bat.isOpInProgress() == true )
                    return RaidToolLib.invalidStatus( raidcmd, "Virtual volumes are busy or operation in progress" );
            }
        }

        ArrayList<SAS> belongSASs = sas.getBelongSAS();

        // Volume pairs on a child SAS or on the pool, virtual volumes and snapshot images each
        // block the deletion with invalidStatus.
        for ( SAS sas2 : belongSASs )
        {
            if ( sas2.getBelongSMP().size() != 0 )
            {
                return RaidToolLib.invalidStatus( raidcmd, "Pool contatins Vollume Pair(s)" );
            }
        }

        if ( sas.getBelongSMP().size() != 0 )
            return RaidToolLib.invalidStatus( raidcmd, "Pool contatins Vollume Pair(s)" );

        if ( sas.getBelongVirtualVol().size() != 0 )
            return RaidToolLib.invalidStatus( raidcmd, "Pool contatins Virtual Volume(s)" );

        if ( sas.getBelongVirtualSnapshot().size() != 0 )
            return RaidToolLib.invalidStatus( raidcmd, "Pool contatins Snapshot Image(s)" );

        if ( prompt )
        {
            // The pool is shown with showList false before the data-loss warning.
            raidcmd.println( SHOW.getPoolOutput( raidcmd, poolArray, showList ).getOutput() );
            PromptMessage prpt = new PromptMessage( raidcmd, "This Operation will result in the LOSS OF ALL DATA on the pool!\nAre you sure to delete specified pool? (y or n)" );
            if ( prpt.DoAsk( "y", "n" ) == false )
                return RaidToolLib.userAbort( raidcmd );
        }

        // When RaidToolLib.isMediaExtentDeviceInSession returns false, a second confirmation is
        // asked; with -y it is skipped and the deletion continues.
        if ( RaidToolLib.isMediaExtentDeviceInSession( dev, sas.getBelongMediaExtent() ) == false )
        {
            if ( prompt )
            {
                PromptMessage prpt = new PromptMessage( raidcmd, "Can't reach the device of the element(s), are you sure to delete the Pool? (y or n)" );
                if ( prpt.DoAsk( "y", "n" ) == false )
                    return RaidToolLib.userAbort( raidcmd );
            }
        }

        try
        {
            // Step 1: SMS objects with SAS uid 0, a mount failure, affiliated media ID 0 or no
            // pair are deleted, ignoring errors.
            for ( Iterator i1 = sas.getBelongSMS().iterator(); i1.hasNext(); )
            {
                SMS sms = (SMS) i1.next();
                if ( sms.getSASUid() == 0 || sms.isMountFailed() || sms.getAffLogicalMediaId() == 0 || sms.getSMP() == null )
                {
                    try
                    {
                        sms.delMe();
                    }
                    catch ( Exception e )
                    {
                    }
                }
            }

            ArrayList<MediaExtentId> meIds = sas.device.dataManager.getEIObjects( 42 );
            // Step 2, per child SAS: one owned via its media extent by a virtual-volume BAT is
            // deleted at once; otherwise host info is cleared for the owning BAT and its virtual
            // volume where isVVAssignedRemote reports them, the owning BAS is removed unless
            // isBASForVirtualVolume, and the SAS is deleted.
            for ( SAS tmpsas : belongSASs )
            {
                BAT tmpbat = null;
                BAT vv = null;
                BAS tmpbas = null;

                if ( ( tmpbat = tmpsas.getOwnBATBySASMe() ) != null )
                {
                    if ( tmpbat.isVirtualVolume() )
                    {
                        tmpsas.delMe();
                        continue;
                    }

                    tmpbas = tmpbat.getOwnBAS();
                    vv = tmpbat.getOwnVirtualVol();

                    boolean isBATAssigned = sas.device.isVVAssignedRemote( tmpbat.getBATUid() );
                    boolean isVVAssigned = vv != null && sas.device.isVVAssignedRemote( vv.getBATUid() );

                    for ( Iterator<MediaExtentId> list = meIds.iterator(); list.hasNext(); )
                    {
                        MediaExtentId meId = list.next();
                        if ( isBATAssigned && meId.getMediaExtentVolumeId() == tmpbat.getBATUid() )
                        {
                            sas.device.unSetMediaExtendedHostInfo( meId.source );
                        }
                        if ( vv != null && isVVAssigned && meId.getMediaExtentVolumeId() == vv.getBATUid() )
                        {
                            sas.device.unSetMediaExtendedHostInfo( meId.source );
                        }
                    }

                    //delete BAS
                    if ( tmpbas != null )
                    {
                        if ( tmpbas.isBASForVirtualVolume() == false )
                        {
                            RaidToolLibVirtual.delBASProcess( tmpbas );
                        }
                    }
                }
                tmpsas.delMe();
            }

            // Step 3, per ordinary BAT: one without an owning BAS, or for which
            // isVirtualVolumeByBASMediaId is true, first has every BAS it belongs to deleted
            // together with their BATs. Either way, when the BAT is reported by
            // isVVAssignedRemote, host info is cleared for media extents that are also reported,
            // and the BAT is deleted.
            for ( BAT bat : belongBATs )
            {
                BAS ownbas = bat.getOwnBAS();
                ArrayList<BAS> belongbas = bat.getBelongBASs();
                if ( bat.isVirtualSnapshot() || bat.isVirtualVolume() || bat.isBATForAsync() )
                    continue;

                if ( ownbas == null || bat.isVirtualVolumeByBASMediaId() )
                {
                    for ( Iterator<BAS> ibas = belongbas.iterator(); ibas.hasNext(); )
                    {
                        BAS belongBAS = ibas.next();
                        ArrayList<BAT> batBelongVV = belongBAS.getBelongBAT();
                        for ( Iterator<BAT> ibat = batBelongVV.iterator(); ibat.hasNext(); )
                        {
                            BAT belongBAT = ibat.next();
                            RaidToolLibVirtual.delBATProcess( belongBAT );
                        }
                        RaidToolLibVirtual.delBASProcess( belongBAS );

                    }

                    if ( bat.device.isVVAssignedRemote( bat.getBATUid() ) )
                    {
                        for ( Iterator l = meIds.iterator(); l.hasNext(); )
                        {
                            MediaExtentId meId = (MediaExtentId) l.next();
                            if ( bat.device.isVVAssignedRemote( meId.getMediaExtentVolumeId() ) )
                            {
                                try
                                {
                                    bat.device.unSetMediaExtendedHostInfo( meId.source );

                                }
                                catch ( Exception e )
                                {
                                }
                            }
                        }
                    }
                    RaidToolLibVirtual.delBATProcess( bat );

                }
                else
                {
                    if ( bat.device.isVVAssignedRemote( bat.getBATUid() ) )
                    {
                        for ( Iterator<MediaExtentId> l = meIds.iterator(); l.hasNext(); )
                        {
                            MediaExtentId meId = l.next();
                            if ( bat.device.isVVAssignedRemote( meId.getMediaExtentVolumeId() ) )
                            {
                                try
                                {
                                    bat.device.unSetMediaExtendedHostInfo( meId.source );
                                }
                                catch ( Exception e )
                                {
                                }
                            }
                        }
                    }
                    RaidToolLibVirtual.delBATProcess( bat );
                }
            }

            // Step 4: the pool's BASs are deleted from a copy of getBelongBAS taken at this point.
            ArrayList<BAS> baslist = new ArrayList<BAS>( sas.getBelongBAS() );

            for ( Iterator<BAS> i2 = baslist.iterator(); i2.hasNext(); )
            {
                BAS bas = i2.next();
                RaidToolLibVirtual.delBASProcess( bas );
            }

            ArrayList<LogicalDrive> lds = new ArrayList<LogicalDrive>();//list to keep all of SAS's LD which will be deleted
            ArrayList<SASMediaExtent> meList = sas.getBelongMediaExtent();
            ArrayList<RemoteMediaExtent> remoteMEs = dev.dataManager.getEIObjects( 41 );
            // Step 5: each media extent's logical drive is looked up on its own device, then on
            // the device that a remote extent with the same LD/LV ID points to; each drive is
            // listed once.
            for ( SASMediaExtent me : meList )
            {
                LogicalDrive ld = me.device.getLDObject( me.getLdLvId() );
                if ( ld == null )
                {
                    for ( RemoteMediaExtent rME : remoteMEs )
                    {
                        if ( rME.getLogicalVolumeID() == me.getLdLvId() )
                        {
                            Device tempDev = RaidToolLib.getDeviceByUID( rME.getDeviceUid() );
                            if ( tempDev != null )
                                ld = tempDev.getLDObject( me.getLdLvId() );
                        }
                    }
                }

                if ( ld != null && !lds.contains( ld ) )
                    lds.add( ld );
            }

            // Step 6: the pool is deleted; failure returns Fail before any drive is touched.
            try
            {
                dev.deleteSAS( sas );
            }
            catch ( Exception en )
            {
                return RaidToolLib.Fail( raidcmd );
            }

            //unassign the LDs' media extents
            for ( LogicalDrive ld : lds )
            {
                // Step 7: host info is cleared for every media extent entry of a listed drive on
                // that drive's own device, ignoring errors.
                if ( ld != null )
                {
                    for ( MediaExtentId meId : (ArrayList<MediaExtentId>) ld.device.dataManager.getEIObjects( 42 ) )
                    {
                        if ( meId.getLdLvId() == ld.getLogicalDriveID() )
                        {
                            try
                            {
                                ld.device.unSetMediaExtendedHostInfo( meId.source );
                            }
                            catch ( Exception e )
                            {
                            }
                        }
                    }
                }
            }

            // Step 8: drives are deleted by ID; the first failure stops the loop and returns Fail
            // with its own message.
            try
            {
                for ( LogicalDrive ld : lds )
                {
                    if ( ld != null )
                        ld.device.deleteLogicalDrive( ld.getLogicalDriveID() );
                }
            }
            catch ( Exception e )
            {
                return RaidToolLib.Fail( raidcmd, "Delete Logical Drive Failure" );
            }
        }
        catch ( EIException ee )
        {
            return RaidToolLib.EIException( raidcmd );
        }
        catch ( Exception ae )
        {
            return RaidToolLib.Fail( raidcmd );
        }

        return RaidToolLib.Successful( raidcmd );
    }

    /**
     * Deletes virtual volumes given as "vv <hex uid> | #<index> | all | all-noinit [-y]";
     * all-noinit selects every volume without reloading device data. For each volume in turn it
     * checks status and pairs, clears host-info assignments, deletes its snapshots, BASs, SMSs and
     * helper SAS/BAT/BAS objects, then the volume BAT and its own BAS, waiting for each BAT
     * deletion to complete.
     */
    private int deleteVV( RaidCmd raidcmd, String[] arrayParms )
    {
        if ( arrayParms.length < 2 )
            return RaidToolLib.noRequiredParamter( raidcmd );

        if ( arrayParms.length > 3 )
            return RaidToolLib.invalidParamter( raidcmd, arrayParms[2] );

        long vvID = 0;
        int index = -1;
        boolean isDelAll = false;
        boolean isInit = true;
        try
        {
            if ( arrayParms[1].equalsIgnoreCase( "all" ) )
                isDelAll = true;
            else if ( arrayParms[1].equalsIgnoreCase( "all-noinit" ) )
            {
                isDelAll = true;
                isInit = false;
            }
            else if ( arrayParms[1].startsWith( "#" ) )
            {
                index = Integer.parseInt( arrayParms[1].substring( 1 ) );
            }
            else
                vvID = Long.parseLong( arrayParms[1], 16 );
        }
        catch ( NumberFormatException nfe )
        {
            return RaidToolLib.invalidParamter( raidcmd, " '" + arrayParms[1] + "'" );
        }

        Device dev = raidcmd.m_device;

        try
        {

            try
            {
                if ( isInit )
                {
                    // Reloads run unless all-noinit was given; errors are ignored.
                    dev.initAllSASAndBASAndBAT();
                    dev.initRemoteMediaExtents();
                    dev.initAllHostLuns();
                    dev.initAllSMSAndSMP();
                }
            }
            catch ( Exception ex )
            {
            }

            // Volumes are BAT objects from the list fetched with key 35.
            ArrayList<BAT> vvs = dev.dataManager.getEIObjects( 35 );
            ArrayList<BAT> vvArray = new ArrayList<BAT>();

            if ( isDelAll )
            {
                for ( Iterator<BAT> iter = vvs.iterator(); iter.hasNext(); )
                {
                    vvArray.add( iter.next() );
                }
            }
            else if ( index == -1 )
            {
                BAT vv;
                for ( int i = 0; i < vvs.size(); i++ )
                {
                    vv = vvs.get( i );
                    if ( vv.getBATUid() == vvID )
                    {
                        vvArray.add( vv );
                        break;
                    }
                }
            }
            else
            {
                if ( index >= 0 && index < vvs.size() )
                {
                    vvArray.add( vvs.get( index ) );
                }
            }

            // Nothing selected returns notExist showing vvID in hex.
            if ( vvArray.size() == 0 )
                return RaidToolLib.notExist( raidcmd, "Virtual volume not exist:'" + Long.toHexString( vvID ) + "'" );

            boolean needPrompt = true;

            // Without a third token needPrompt is still true, so the list is shown and
            // confirmation asked.
            if ( arrayParms.length == 3 )
            {
                if ( arrayParms[2].equalsIgnoreCase( "-y" ) )
                    needPrompt = false;
                else
                    return RaidToolLib.invalidParamter( raidcmd, arrayParms[2] );
            }
            else if ( needPrompt )
            {
                //ask user
                raidcmd.println( SHOW.getVVOutput( raidcmd, vvArray, false ).getOutput() );
                PromptMessage prompt = new PromptMessage( raidcmd, "This Operation will result in the LOSS OF ALL DATA on the virtual volume!\nAre you sure to delete virtual volume above ? (y or n)" );
                if ( prompt.DoAsk( "y", "n" ) == false )
                    return RaidToolLib.userAbort( raidcmd );
            }

            int idx = 0, count = vvArray.size();
            for ( int vvPos = 0; vvPos < vvArray.size(); )
            {
                BAT vv = vvArray.get( vvPos );
                // With several volumes a banner such as "VV 2/3, <id>" is printed before each.
                if ( count > 1 )
                {
                    RaidToolLib.printDbgAndStd( "==================== VV " + ( ++idx ) + "/" + count + ", " + vv.getBATIdString() + "====================" );
                }
                int code;
                // A code other than 1 is examined: 2, 5, 6 and 18 abort with a status message, and
                // any other code has no case and falls through to the deletion.
                if ( ( code = vv.getCodeOfCanDoOp( 1 ) ) != 1 )
                {
                    switch ( code )
                    {
                        case 2:
                            return RaidToolLib.invalidStatus( raidcmd, "Virtual volume is mapped!" );
                        case 5:
                            return RaidToolLib.invalidStatus( raidcmd, "Virtual volume has SI!" );
                        case 6:
                            return RaidToolLib.invalidStatus( raidcmd, "Virtual volume is doing rolll back!" );
                        case 18:
                            return RaidToolLib.invalidStatus( raidcmd, "Virtual volume is the source of a Pair!" );
                    }
                }

                SMS srcSMS, dstSMS;
                ArrayList<SMP> smps = dev.dataManager.getEIObjects( 32 );
                // Any pair whose source or destination SMS is affiliated with this volume blocks
                // it.
                for ( SMP smp : smps )
                {
                    srcSMS = smp.getSrcSMS();
                    dstSMS = smp.getDestSMS();
                    if ( ( srcSMS != null && srcSMS.getAffLogicalMediaId() == vv.getBATUid() ) ||
                            ( dstSMS != null && dstSMS.getAffLogicalMediaId() == vv.getBATUid() ) )
                    {
                        return RaidToolLib.invalidStatus( raidcmd, "Virtual volume is the source/target of a Pair" );
                    }
                }

                // Host info is cleared for media extent entries naming the volume or the BAT it
                // was created for; a failure returns Fail.
                ArrayList meIds = vv.device.dataManager.getEIObjects( 42 );
                for ( Iterator list = meIds.iterator(); list.hasNext(); )
                {
                    MediaExtentId meId = (MediaExtentId) list.next();
                    if ( meId.getMediaExtentVolumeId() == vv.getBATUid() ||
                            ( vv.getBelongBATForCreateSAS() != null && meId.getMediaExtentVolumeId() == vv.getBelongBATForCreateSAS().getBATUid() ) )
                    {
                        try
                        {
                            RaidToolLib.printDbg( "Unassign vv " + vv.getBATIdString() );
                            vv.device.unSetMediaExtendedHostInfo( meId.source );
                        }
                        catch ( Exception e2 )
                        {
                            return RaidToolLib.Fail( raidcmd, "Unassign virtual volume fail." );
                        }
                    }
                }

                ArrayList belongBATs = vv.getBelongBATs(); //for vv snapshot
                boolean reTry = false;
                if ( belongBATs.size() != 0 )
                {
                    // Snapshots: delMe is retried every 250 ms while it throws status 1, other
                    // statuses propagate to the outer handler; the snapshot is then refreshed
                    // every 250 ms until isDeleteComplete, and a refresh error ends the wait.
                    for ( int vbatcnt = 0; vbatcnt < belongBATs.size(); vbatcnt++ )
                    {
                        BAT snapshot = (BAT) belongBATs.get( vbatcnt );
                        RaidToolLib.printDbg( "Del belong BATs: " + snapshot.getBATIdString() );
                        do
                        {
                            reTry = false;
                            try
                            {
                                snapshot.delMe();

                            }
                            catch ( EIException ei )
                            {
                                // status 1: retry after a short wait
                                if ( ei.status == 1 )
                                {
                                    reTry = true;
                                    Thread.sleep( 250 );
                                }
                                else
                                {
                                    throw ei;
                                }
                            }
                        }
                        while ( reTry );
                        do
                        {
                            try
                            {
                                dev.refreshEIObjectData( snapshot );
                                Thread.sleep( 250 );
                            }
                            catch ( Exception e )
                            {
                                break;
                            }
                        }
                        while ( snapshot.isDeleteComplete() == false );
                    }
                }
                ArrayList belongBASs = vv.getBelongBASs();
                ArrayList belongSMSs = vv.getBelongSMSs();

                // BASs use the same retry on status 1 but have no completion wait.
                if ( belongBASs.size() != 0 )
                {
                    for ( Iterator i = belongBASs.iterator(); i.hasNext(); )
                    {
                        BAS basForSnapshot = (BAS) i.next();
                        RaidToolLib.printDbg( "Del belong BASs: " + basForSnapshot.getBASIdString() );
                        do
                        {
                            reTry = false;
                            try
                            {
                                basForSnapshot.delMe();
                            }
                            catch ( EIException ei )
                            {
                                if ( ei.status == 1 )
                                {
                                    reTry = true;
                                    Thread.sleep( 250 );
                                }
                                else
                                {
                                    throw ei;
                                }
                            }
                        }
                        while ( reTry );

                    }
                }

                // An SMS delete failure propagates and ends the command with Fail.
                if ( belongSMSs.size() != 0 )
                {
                    for ( Iterator i = belongSMSs.iterator(); i.hasNext(); )
                    {
                        SMS sms = (SMS) i.next();
                        try
                        {
                            sms.delMe();
                        }
                        catch ( Exception e )
                        {
                            throw e;
                        }

                    }
                }
                // Helper objects: for each BAS (key 22) whose VVForCreateSAS attribute equals the
                // volume's ID string ignoring case, every SAS (key 20) whose owning BAT is one of
                // its BATs is deleted, then that BAT with retry and completion wait, then the BAS.
                ArrayList addbas = dev.dataManager.getEIObjects( 22 );
                ArrayList addsas = dev.dataManager.getEIObjects( 20 );
                for ( int k = 0; k < addbas.size(); ++k )
                {
                    BAS bas = (BAS) addbas.get( k );

                    if ( bas.getVVForCreateSASAttribute().equalsIgnoreCase( vv.getBATIdString() ) )
                    {
                        for ( int batIdx = 0; batIdx < bas.getBelongBAT().size(); ++batIdx )
                        {
                            BAT bat = (BAT) bas.getBelongBAT().get( batIdx );
                            for ( int sasIdx = 0; sasIdx < addsas.size(); ++sasIdx )
                            {
                                SAS sas = (SAS) addsas.get( sasIdx );

                                if ( sas.getOwnBATBySASMe() != null && sas.getOwnBATBySASMe().getBATUid() == bat.getBATUid() )
                                {
                                    sas.delMe();//delete sas
                                }
                            }

                            do
                            {
                                reTry = false;
                                try
                                {
                                    bat.delMe();
                                }
                                catch ( EIException ei )
                                {
                                    if ( ei.status == 1 )
                                    {
                                        reTry = true;
                                        Thread.sleep( 250 );
                                    }
                                    else
                                    {
                                        throw ei;
                                    }
                                }

                            }
                            while ( reTry );
                            do
                            {
                                try
                                {
                                    dev.refreshEIObjectData( bat );
                                    Thread.sleep( 250 );
                                }
                                catch ( Exception e )
                                {
                                    break;
                                }
                            }
                            while ( bat.isDeleteComplete() == false );
                        }

                        bas.delMe();//delete bas
                    }
                }

                //delete vv
                BAS bas = vv.getOwnBAS();

                // The volume's own BAS was read before vv.delMe and is deleted only after the
                // volume reports isDeleteComplete.
                RaidToolLib.printDbg( "Del VV BAT: " + vv.getBATIdString() );
                do
                {
                    reTry = false;
                    try
                    {
                        vv.delMe();
                    }
                    catch ( EIException ei )
                    {
                        if ( ei.status == 1 )
                        {
                            reTry = true;
                            Thread.sleep( 250 );
                        }
                        else
                        {
                            throw ei;
                        }
                    }
                }
                while ( reTry );

                RaidToolLib.printDbg( "Del VV BAS: " + ( bas != null ? bas.getBASIdString() : null ) );
                do
                {
                    try
                    {
                        vv.device.refreshEIObjectData( vv );
                        Thread.sleep( 250 );
                    }
                    catch ( Exception e )
                    {
                        break;
                    }
                }
                while ( vv.isDeleteComplete() == false );

                if ( bas != null )
                    bas.delMe();

                // The position advances only after a full deletion; any early return leaves
                // volumes before it deleted and those after it untouched.
                ++vvPos;
            }
        }
        catch ( EIException ee )
        {
            // Errors are logged with printDbg before the device-error or generic result is
            // returned.
            RaidToolLib.printDbg( "delete vv", ee );
            return RaidToolLib.EIException( raidcmd );
        }
        catch ( Exception e )
        {
            RaidToolLib.printDbg( "delete vv", e );
            return RaidToolLib.Fail( raidcmd );
        }

        return RaidToolLib.Successful( raidcmd );

    }

    /**
     * Entry point: tokenizes strParams on spaces, so "ld 0,1 -y" becomes {"ld", "0,1", "-y"}, and
     * dispatches on the first token ignoring case. "history" is handled before the device check by
     * running GLOBALCOMMANDHISTORY with REMOVEALL. Every other kind needs a connected device,
     * which is locked with the session password and unlocked by the branch and once more before
     * returning, with unlock failures ignored.
     */
    @Override
    public int execute( RaidCmd raidcmd, String strParams )
    {
        // Binds the shared builder for this call; every handler below writes its result through
        // it.
        stdOP = raidcmd.stdOP;
        int retCode = 0;
        Device device = raidcmd.m_device;
        String password = raidcmd.m_strPasswd;
        StringTokenizer st = new StringTokenizer( strParams, " " );
        String[] arrayParms = new String[st.countTokens()];

        {
            int i = 0;

            while ( st.hasMoreTokens() )
            {
                arrayParms[i] = st.nextToken();
                i++;
            }
        }

        // An empty argument string gives no tokens and returns IncompleteCmd.
        if ( arrayParms.length <= 0 )
            return RaidToolLib.IncompleteCmd( raidcmd );

        if ( arrayParms[0].equalsIgnoreCase( "history" ) )
        {
            if ( arrayParms.length > 1 )
            {
                return RaidToolLib.invalidParamter( raidcmd, arrayParms[1] );
            }

            GLOBALCOMMANDHISTORY cmd = new GLOBALCOMMANDHISTORY();
            cmd.execute( raidcmd, "REMOVEALL" );
            return 0;
        }

        if ( device == null )
            return RaidToolLib.DeviceNotConnected( raidcmd );

        // A lock failure prints 13 and sets retCode, but dispatch still continues and the
        // handler's result replaces 13.
        try
        {
            device.forceLock( password, 0 );
        }
        catch ( AgentException e )
        {
            stdOP.setValues( "", 1, 13, "", null, null );
            raidcmd.println( stdOP.getOutput() );
            retCode = 13;
        }

        // delete ld
        if ( arrayParms[0].equalsIgnoreCase( "ld" ) || arrayParms[0].equalsIgnoreCase( "logical-drive" ) )
        {
            retCode = DeleteLogicalDrive( raidcmd, arrayParms );
            try
            {
                device.unLock();
            }
            catch ( Exception e )
            {

            }
        }
        else if ( arrayParms[0].equalsIgnoreCase( "lv" ) )
        {
            retCode = DeleteLogicalVolume( raidcmd, arrayParms );
            try
            {
                device.unLock();
            }
            catch ( Exception e )
            {

            }
        }
        else if ( arrayParms[0].equalsIgnoreCase( "part" ) )
        {
            retCode = DeletePartition( raidcmd, arrayParms );
            try
            {
                device.unLock();
            }
            catch ( Exception e )
            {

            }
        }
        // delete map
        else if ( arrayParms[0].equalsIgnoreCase( "map" ) )
        {
            retCode = deleteHostLunMap( raidcmd, arrayParms );
            try
            {
                device.unLock();
            }
            catch ( Exception e )
            {

            }
        }
        else if ( arrayParms[0].equalsIgnoreCase( "iqn" ) )
        {
            retCode = DeleteIscsiIQN( raidcmd, arrayParms );
            try
            {
                device.unLock();
            }
            catch ( Exception e )
            {

            }
        }
        //delete BART snapshot container
        else if ( ( raidcmd.supportSnapshot() && arrayParms[0].equalsIgnoreCase( "bartsc" ) ) || arrayParms[0].equalsIgnoreCase( "bartsnapshot-container" ) )
        {
            // Reached by bartsc only when supportSnapshot() is true, and by bartsnapshot-container
            // without that test.
            retCode = DeleteSectionAllocSystem( raidcmd, arrayParms );

            try
            {
                device.unLock();
            }
            catch ( Exception e )
            {

            }
        }
        //delete BART snapshot set
        else if ( ( raidcmd.supportSnapshot() && arrayParms[0].equalsIgnoreCase( "bartss" ) ) || arrayParms[0].equalsIgnoreCase( "bartsnapshot-set" ) )
        {
            // Reached by bartss under the same snapshot test, or bartsnapshot-set; DeleteBASObject
            // picks policy or set deletion.
            retCode = DeleteBASObject( raidcmd, arrayParms );
            try
            {
                device.unLock();
            }
            catch ( Exception e )
            {

            }
        }
        else if ( arrayParms[0].equalsIgnoreCase( "bart" ) )
        {
            retCode = DeleteBlockAssocTable( raidcmd, arrayParms );
            try
            {
                device.unLock();
            }
            catch ( Exception e )
            {

            }
        }
        //delete snapshot Image
        else if ( arrayParms[0].equalsIgnoreCase( "si" ) || arrayParms[0].equalsIgnoreCase( "snapshot-image" ) )
        {

            retCode = deleteSnapShot( raidcmd, arrayParms );
            try
            {
                device.unLock();
            }
            catch ( Exception e )
            {
            }
        }
        else if ( arrayParms[0].equalsIgnoreCase( "event" ) )
        {
            try
            {
                // "event" takes no arguments and clears the agent event log with 0; extra tokens
                // unlock and return 5 at once.
                if ( ( arrayParms.length == 1 ) )
                {
                    device.clearAgentEventLog( 0 );

                    stdOP.setValues( "", 1, 0, "", null, null );
                    raidcmd.println( stdOP.getOutput() );
                    retCode = 0;
                }
                else
                {
                    stdOP.setValues( "", 1, 5, "", null, null );
                    raidcmd.println( stdOP.getOutput() );
                    device.unLock();
                    return 5;
                }
            }
            catch ( AgentException ae )
            {
                stdOP.setValues( "", 1, 1, "", null, null );
                raidcmd.println( stdOP.getOutput() );
                retCode = 1;
            }

        }
        else if ( arrayParms[0].equalsIgnoreCase( "wwn" ) )
        {
            retCode = deleteWWN( raidcmd, arrayParms );
            try
            {
                device.unLock();
            }
            catch ( Exception e )
            {

            }

        }
        else if ( arrayParms[0].equalsIgnoreCase( "schedule" ) )
        {
            retCode = DeleteTaskSchedule( raidcmd, arrayParms );

            try
            {
                device.unLock();
            }
            catch ( Exception e )
            {

            }
        }
        else if ( arrayParms[0].equalsIgnoreCase( "pool" ) )
        {
            retCode = deletePool( raidcmd, arrayParms );

            try
            {
                device.unLock();
            }
            catch ( Exception e )
            {

            }
        }
        else if ( arrayParms[0].equalsIgnoreCase( "vv" ) || arrayParms[0].equalsIgnoreCase( "virtual-volume" ) )
        {
            retCode = deleteVV( raidcmd, arrayParms );

            try
            {
                device.unLock();
            }
            catch ( Exception e )
            {

            }
        }
        else if ( arrayParms[0].equalsIgnoreCase( "isns" ) )
        {
            retCode = deleteISNS( raidcmd, arrayParms );
            try
            {
                device.unLock();
            }
            catch ( Exception e )
            {
            }
        }
        else if ( arrayParms[0].equalsIgnoreCase( "trunk" ) )
        {
            retCode = deleteTrunkGroup( raidcmd, arrayParms );
            try
            {
                device.unLock();
            }
            catch ( Exception e )
            {

            }
        }
        else if ( arrayParms[0].equalsIgnoreCase( "replica" ) )
        {
            retCode = deleteReplica( raidcmd, arrayParms );
            try
            {
                device.unLock();
            }
            catch ( Exception e )
            {

            }
        }

        else if ( arrayParms[0].equalsIgnoreCase( "vs" ) )
        {
            retCode = deleteVS( raidcmd, arrayParms );
            try
            {
                device.unLock();
            }
            catch ( Exception e )
            {

            }
        }
        else if ( arrayParms[0].equalsIgnoreCase( "session" ) )
        {
            retCode = deleteSession( raidcmd, arrayParms );
            try
            {
                device.unLock();
            }
            catch ( Exception e )
            {

            }
        }

        else
        {
            // Unknown kinds go to unknownParamter; the final unlock still runs.
            retCode = RaidToolLib.unknownParamter( raidcmd );
        }

        try
        {
            // Final unlock for every branch that did not return early; it follows the branch's own
            // unlock.
            device.unLock();
        }
        catch ( AgentException e )
        {
        }

        return retCode;
    }

    /**
     * Handles "wwn <alias> [group=<g>[,<g>...]]". With groups, every WWN whose alias matches
     * ignoring case has those groups removed and the rest saved, joined with '/', as in
     * DeleteIscsiIQN. Without groups, each type-1 package returned by getHostLun(255, 255, 255)
     * whose alias matches is deleted by entry index; no match returns notExist. Device errors go
     * to EIException, others to Fail.
     */
    private int deleteWWN( RaidCmd raidcmd, String[] arrayParms )
    {
        try
        {
            if ( arrayParms.length < 2 )
            {
                return RaidToolLib.noRequiredParamter( raidcmd );
            }

            if ( arrayParms.length > 3 )
            {
                return RaidToolLib.invalidParamter( raidcmd, arrayParms[3] );
            }

            Device device = raidcmd.m_device;
            String groups[] = null;
            String aliasName = arrayParms[1];
            // WWN objects are read as held; no initWWNs reload is done on this path.
            ArrayList tmparr = device.dataManager.getEIObjects( DataManager.WWN );

            if ( arrayParms.length == 3 )
            {
                if ( arrayParms[2].startsWith( "group=" ) == false )
                {
                    return RaidToolLib.invalidParamter( raidcmd, arrayParms[2] );
                }

                groups = arrayParms[2].substring( 6 ).split( "," );
            }

            if ( groups != null && groups.length > 0 )
            {
                for ( Object wwn : tmparr )
                {
                    ( (wwnObject) wwn ).updateGroupSet();
                    if ( ( (wwnObject) wwn ).getAliasName().equalsIgnoreCase( aliasName ) == true )
                    {
                        String newGrpStr = new String( "" );

                        String oldGrps[] = ( (wwnObject) wwn ).getGroups();

                        int idx = 0;
                        boolean isExist = false;
                        // Each requested group must be present on the matching WWN or notExist is
                        // returned; WWNs saved in earlier passes of the outer loop stay saved.
                        for ( String delGrp : groups )
                        {
                            for ( String oldGrp : oldGrps )
                            {

                                if ( oldGrp.equalsIgnoreCase( delGrp ) )
                                {
                                    isExist = true;
                                    break;
                                }
                            }
                            if ( isExist == false )
                            {
                                return RaidToolLib.notExist( raidcmd, "Alias name '" + aliasName + "' not exists in group '" + delGrp + "'." );
                            }

                            isExist = false;
                        }

                        for ( String oldGrp : oldGrps )
                        {
                            for ( String delGrp : groups )
                            {
                                if ( oldGrp.equalsIgnoreCase( delGrp ) )
                                {
                                    oldGrps[idx] = "";
                                    break;
                                }
                            }
                            idx++;
                        }

                        for ( String oldGrp : oldGrps )
                        {
                            if ( newGrpStr.length() == 0 )
                            {
                                if ( oldGrp.length() != 0 )
                                    newGrpStr = oldGrp;
                            }
                            else
                            {
                                if ( oldGrp.length() != 0 )
                                    newGrpStr += "/" + oldGrp;
                            }

                        }

                        ( (wwnObject) wwn ).setAndSaveGroupSet( newGrpStr );
                    }
                }
            }
            else
            {
                Vector<LunPackage> wwns = device.getHostLun( 255, 255, 255 );
                boolean found = false;

                if ( wwns != null && wwns.size() > 0 )
                {
                    for ( LunPackage lun : wwns )
                    {
                        // Every matching type-1 package is deleted, not just the first.
                        if ( lun.getPackageType() == 1 && lun.getAliasName().equalsIgnoreCase( arrayParms[1] ) )
                        {
                            device.deleteWwn( lun.getEntryIndex() );
                            found = true;
                        }
                    }
                }

                if ( found == false )
                {
                    return RaidToolLib.notExist( raidcmd, "'" + arrayParms[1] + "'" );
                }

            }

        }
        catch ( EIException ee )
        {
            return RaidToolLib.EIException( raidcmd );
        }
        catch ( Exception e )
        {
            return RaidToolLib.Fail( raidcmd );
        }

        return RaidToolLib.Successful( raidcmd );
    }

    /**
     * Routes "bartss policy ..." to DeleteBASSchedule and any other second token to
     * DeleteBlockAssocSet as a set uid; fewer than two tokens returns 3.
     */
    private int DeleteBASObject( RaidCmd raidcmd, String[] arrayParms )
    {
        if ( arrayParms.length < 2 )
        {
            stdOP.setValues( "", 1, 3, "", null, null );
            raidcmd.println( stdOP.getOutput() );
            return 3;
        }

        if ( arrayParms[1].equalsIgnoreCase( "policy" ) )
        {
            return DeleteBASSchedule( raidcmd, arrayParms );
        }
        else
        {
            return DeleteBlockAssocSet( raidcmd, arrayParms );
        }

    }

    /**
     * Reports whether any host LUN package on a host channel refers to LdLvId. Logical channel
     * numbers 0 to getPage00().getHostChannelCount() - 1 are visited; for each, the channel with
     * that number and bit 0 of its mode set is used, and every primary and secondary host ID and
     * LUN is probed. Any exception, including a number with no such channel, yields true, so a
     * failed scan reads as mapped.
     */
    public boolean checkLdLvMapped( Device device, int LdLvId )
    {
        try
        {
            int chCnt = device.getPage00().getHostChannelCount();

            for ( int i = 0; i < chCnt; i++ )
            {
                Channel ch = null, tt;
                ArrayList chls = device.dataManager.getEIObjects( 10 );
                Iterator chIter = chls.iterator();

                while ( chIter.hasNext() )
                {
                    tt = (Channel) chIter.next();

                    if ( ( tt.getLogicalChannelNumber() == i ) && ( ( tt.getChannelMode() & 0x01 ) == 0x01 ) )
                    {
                        // This is Host channel
                        ch = tt;
                        break;
                    }
                }

                int lunCnt = ch.getMaxSupportLun();
                int pids[] = ch.getHostIdList( true );
                int sids[] = ch.getHostIdList( false );
                LunPackage lun;
                Vector v;

                for ( int j = 0; j < pids.length; j++ )
                {
                    for ( int lunNo = 0; lunNo < lunCnt; lunNo++ )
                    {
                        v = device.getHostLun( i, pids[j], lunNo );

                        for ( int pkgIdx = 0; pkgIdx < v.size(); pkgIdx++ )
                        {
                            lun = (LunPackage) v.elementAt( pkgIdx );

                            if ( lun.getLogicalVolumeId() == LdLvId )
                            {
                                return true;
                            }
                        }
                    }
                }

                for ( int j = 0; j < sids.length; j++ )
                {
                    for ( int lunNo = 0; lunNo < lunCnt; lunNo++ )
                    {
                        v = device.getHostLun( i, sids[j], lunNo );

                        for ( int pkgIdx = 0; pkgIdx < v.size(); pkgIdx++ )
                        {
                            lun = (LunPackage) v.elementAt( pkgIdx );

                            if ( lun.getLogicalVolumeId() == LdLvId )
                            {
                                return true;
                            }
                        }
                    }
                }
            }

            return false;
        }
        catch ( Exception ex )
        {
            return true;
        }
    }

    /**
     * Deletes iSNS server entries by position: "isns <i>[,<j>...] [-r] [-y]". Positions index the
     * IP list read once from getPage69().getIPs(true), so they refer to the list as it was before
     * any deletion. Each deletion writes page data built by getDelIPPageData, and -r resets the
     * controller afterwards, asking first unless -y is given.
     */
    private int deleteISNS( RaidCmd raidcmd, String strParams[] )
    {
        int retCode = 0;
        Device device = raidcmd.m_device;
        boolean reset = false;
        boolean noPrompt = false;
        boolean cmdNeedReset = true;

        if ( strParams.length < 2 )
        {
            return RaidToolLib.noRequiredParamter( raidcmd );
        }

        if ( !device.supportISNS() )
        {
            return RaidToolLib.notSupportFW( raidcmd, "" );
        }

        ArrayList<String> isnsIps;
        String ip;
        try
        {
            // The IP list is copied into a new ArrayList; a host-name error while reading it
            // returns Fail.
            isnsIps = new ArrayList<String>( device.getPage69().getIPs( true ) );
        }
        catch ( UnknownHostException e1 )
        {

            return RaidToolLib.Fail( raidcmd );
        }

        // With no servers configured there is nothing to delete, so Fail is returned with a
        // message.
        if ( isnsIps.size() == 0 )
        {
            return RaidToolLib.Fail( raidcmd, "No existing iSNS servers." );
        }

        for ( int i = 1; i < strParams.length; i++ )
        {
            // Each token is split on commas, so "0,2" deletes positions 0 and 2; -r and -y are
            // recognised from the first piece of a token.
            String idxs[] = strParams[i].replace( " ", "" ).split( "[,]" );
            if ( idxs[0].equalsIgnoreCase( "-r" ) )
            {
                reset = true;
            }
            else if ( idxs[0].equalsIgnoreCase( "-y" ) )
            {
                noPrompt = true;
            }
            else
            {

                for ( int j = 0; j < idxs.length; j++ )
                {
                    int idx = -1;
                    ip = null;

                    // A position that is not a number, lies outside the list or whose IP fails
                    // isValidIp returns invalidParamter; positions before it are already deleted.
                    try
                    {
                        idx = Integer.parseInt( idxs[j] );
                        ip = isnsIps.get( idx );
                    }
                    catch ( Exception e )
                    {
                        return RaidToolLib.invalidParamter( raidcmd, idxs[j] );
                    }

                    if ( RaidCmd.isValidIp( ip ) == false )
                    {
                        return RaidToolLib.invalidParamter( raidcmd, idxs[j] );
                    }

                    try
                    {
                        // The reset flag is cleared before each write and read after it, so
                        // cmdNeedReset reflects the last deletion; it starts true, which adds the
                        // take-effect-after-reset note when nothing was written.
                        device.getAndClearShouldResetFlag();
                        device.setPageData( device.getPage69().getDelIPPageData( false, ip ) );
                        cmdNeedReset = device.getAndClearShouldResetFlag();
                    }
                    catch ( Exception e )
                    {
                        return RaidToolLib.Fail( raidcmd );
                    }
                }
            }
        }

        String status = ( ( cmdNeedReset ) ? raidcmd.getProperty( "command_downlaod_take_effect_after_reset" ) : "" );

        // With -r, ResetThread is started and polled every 500 ms until canBeReturn; without -y
        // this happens only after a yes.
        if ( reset )
        {
            if ( noPrompt )
            {
                status = raidcmd.getProperty( "command_reset_re_connect_after_ready" );
                ResetThread m_resetThread = new ResetThread( raidcmd );
                m_resetThread.Tstart();
                try
                {
                    while ( m_resetThread.canBeReturn == false )
                    {
                        Thread.sleep( 500 );
                    }
                }
                catch ( Exception ex )
                {

                }
            }
            else
            {
                PromptMessage prompt = new PromptMessage( raidcmd, "Are you sure to reset controller ? (y or n)" );
                if ( prompt.DoAsk( "y", "n" ) )
                {
                    status = raidcmd.getProperty( "command_reset_re_connect_after_ready" );
                    ResetThread m_resetThread = new ResetThread( raidcmd );
                    m_resetThread.Tstart();
                    try
                    {
                        while ( m_resetThread.canBeReturn == false )
                        {
                            Thread.sleep( 500 );
                        }
                    }
                    catch ( Exception ex )
                    {
                    }
                }
            }
        }

        return RaidToolLib.Successful( raidcmd, status );
    }

    /**
     * Deletes trunk groups by position: "trunk <i> [-r] [-y]" with at most four tokens. Channels
     * are loaded before the support check; each position selects a group from getAllTrunkGroups,
     * whose channels' physical numbers are passed to deleteTrunkGroup. -r resets the controller as
     * in deleteISNS.
     */
    private int deleteTrunkGroup( RaidCmd raidcmd, String strParams[] )
    {
        Device device = raidcmd.m_device;
        boolean reset = false;
        boolean noPrompt = false;
        int addStatus = 1;

        if ( strParams.length < 2 )
        {
            return RaidToolLib.noRequiredParamter( raidcmd );
        }

        if ( strParams.length > 4 )
            return RaidToolLib.invalidParamter( raidcmd, strParams[4] );

        try
        {
            // A failed channel load ends the command before the support check.
            device.initAllChannels();
        }
        catch ( Exception e )
        {
            return RaidToolLib.Fail( raidcmd, "Get trunk group data failed!" );
        }

        if ( !device.isSupportTrunkGroup() )
        {
            return RaidToolLib.notSupportFW( raidcmd, "" );
        }

        ArrayList<ArrayList<Channel>> tgs;

        try
        {
            tgs = device.getAllTrunkGroups();
        }
        catch ( Exception e1 )
        {
            return RaidToolLib.Fail( raidcmd );
        }

        if ( tgs == null || tgs.size() == 0 )
        {
            return RaidToolLib.Fail( raidcmd, "No existing trunk groups" );
        }

        // idx stays -1 unless a position is parsed, which is how a missing position is detected
        // after the loop.
        int idx = -1;
        for ( int i = 1; i < strParams.length; i++ )
        {
            if ( strParams[i].equalsIgnoreCase( "-r" ) )
            {
                reset = true;
            }
            else if ( strParams[i].equalsIgnoreCase( "-y" ) )
            {
                noPrompt = true;
            }
            else
            {
                ArrayList<Channel> tg = null;

                try
                {
                    idx = Integer.parseInt( strParams[i] );
                }
                catch ( Exception e )
                {
                    return RaidToolLib.invalidParamter( raidcmd, strParams[i] );
                }

                try
                {
                    // A position outside the group list, negatives included, is reported as no
                    // trunk group with that index.
                    tg = tgs.get( idx );
                }
                catch ( Exception e )
                {
                    return RaidToolLib.Fail( raidcmd, "No trunk group with index '" + strParams[i] + "'" );
                }

                try
                {
                    // The group's channels are passed by physical channel number, e.g. a group of
                    // channels 0 and 1 sends {0, 1}.
                    int candi[] = new int[tg.size()];
                    for ( int k = 0; k < candi.length; k++ )
                    {
                        candi[k] = tg.get( k ).getPhysicalChannelNumber();
                    }

                    addStatus = device.deleteTrunkGroup( candi );
                }
                catch ( Exception e )
                {
                    return RaidToolLib.Fail( raidcmd );
                }
            }
        }

        if ( idx < 0 )
        {
            return RaidToolLib.noRequiredParamter( raidcmd, "Please specify a trunk group index" );
        }

        String status = "";

        // The last deleteTrunkGroup status picks the message: positive adds the
        // take-effect-after-reset note, 0 reports success and cancels -r, and a negative value
        // leaves the status empty.
        if ( addStatus > 0 )
        {
            status = raidcmd.getProperty( "command_downlaod_take_effect_after_reset" );
        }
        else if ( addStatus == 0 )
        {
            status = raidcmd.getProperty( "general_output_successful" );
            reset = false;
        }

        // Same reset handling as deleteISNS, polling canBeReturn every 500 ms.
        if ( reset )
        {
            if ( noPrompt )
            {
                status = raidcmd.getProperty( "command_reset_re_connect_after_ready" );
                ResetThread m_resetThread = new ResetThread( raidcmd );
                m_resetThread.Tstart();
                try
                {
                    while ( m_resetThread.canBeReturn == false )
                    {
                        Thread.sleep( 500 );
                    }
                }
                catch ( Exception ex )
                {
                }
            }
            else
            {
                PromptMessage prompt = new PromptMessage( raidcmd, "Are you sure to reset controller ? (y or n)" );
                if ( prompt.DoAsk( "y", "n" ) )
                {
                    status = raidcmd.getProperty( "command_reset_re_connect_after_ready" );
                    ResetThread m_resetThread = new ResetThread( raidcmd );
                    m_resetThread.Tstart();
                    try
                    {
                        while ( m_resetThread.canBeReturn == false )
                        {
                            Thread.sleep( 500 );
                        }
                    }
                    catch ( Exception ex )
                    {
                    }
                }
            }
        }

        return RaidToolLib.Successful( raidcmd, status );
    }

    /**
     * Deletes one snapshot image: "si <hex uid> [-y]". SAS/BAS/BAT data and host LUNs must reload,
     * else Fail. A getCodeOfCanDoOp(2) result other than 1 stops it: 2 as mapped to a host, 6 as
     * rollback in progress, others as Fail. After confirmation delMe is retried on status 1 every
     * 1500 ms, and completion is polled every 1500 ms.
     */
    private int deleteSnapShot( RaidCmd raidcmd, String[] arrayParms )
    {
        if ( arrayParms.length < 2 )
        {
            return RaidToolLib.noRequiredParamter( raidcmd );
        }
        if ( arrayParms.length > 3 )
        {
            return RaidToolLib.invalidParamter( raidcmd, arrayParms[3] );
        }

        Device device = raidcmd.m_device;

        try
        {
            device.initAllSASAndBASAndBAT();
            device.initAllHostLuns();
        }
        catch ( Exception e )
        {
            return RaidToolLib.Fail( raidcmd );
        }

        long batid = -1;

        try
        {
            // The uid is hex without a prefix; a parse error returns invalidParamter.
            batid = Long.parseLong( arrayParms[1], 16 );
        }
        catch ( Exception e )
        {
            return RaidToolLib.invalidParamter( raidcmd, arrayParms[1] );
        }
        boolean isPrompt = true;
        if ( arrayParms.length == 3 )
        {
            if ( arrayParms[2].equalsIgnoreCase( "-y" ) )
            {
                isPrompt = false;
            }
            else
            {
                return RaidToolLib.invalidParamter( raidcmd, arrayParms[2] );
            }
        }

        // A uid the device does not resolve through getVirtualSnapshotObject returns notExist.
        BAT bat = device.getVirtualSnapshotObject( batid );
        if ( bat == null )
            return RaidToolLib.notExist( raidcmd, "No such snapshot image: '" + arrayParms[1] + "'" );

        ArrayList<BAT> batList = new ArrayList<BAT>();
        batList.add( bat );

        // batList holds the single image, so the checks and the deletion below run once.
        for ( BAT si : batList )
        {
            int code = 1;
            if ( ( code = si.getCodeOfCanDoOp( 2 ) ) != 1 )
            {
                switch ( code )
                {
                    case 2:
                        return RaidToolLib.invalidStatus( raidcmd, "The snapshot image has mapped to host: '" + arrayParms[1] + "'" );
                    case 6:
                        return RaidToolLib.invalidStatus( raidcmd, "Rollback operation is in-progress" );
                    default:
                        return RaidToolLib.Fail( raidcmd );
                }
            }
        }


        if ( isPrompt )
        {
            ArrayList<BAT> tmp = new ArrayList<BAT>();
            tmp.add( bat );

            ArrayList<Device> devices = new ArrayList<Device>();
            devices.add( device );
            raidcmd.println( SHOW.getSIOutput( raidcmd, devices, tmp, false ).getOutput() );
            PromptMessage prompt = new PromptMessage( raidcmd, "Are you sure to delete this SI? (y or n)" );
            if ( prompt.DoAsk( "y", "n" ) == false )
                return RaidToolLib.userAbort( raidcmd );
        }

        for ( BAT VirtualSnapshot : batList )
        {
            try
            {
                boolean reTry = false;
                do
                {
                    reTry = false;
                    try
                    {
                        VirtualSnapshot.delMe();
                    }
                    catch ( EIException ei )
                    {
                        // status 1: retry after a short wait
                        if ( ei.status == 1 )
                        {
                            reTry = true;
                            Thread.sleep( 1500 );
                        }
                        else
                        {
                            return RaidToolLib.EIException( raidcmd );
                        }
                    }
                }
                while ( reTry );
                // The wait sleeps before each refresh and stops on isDeleteComplete or a refresh
                // error; a delMe status other than 1 has already returned EIException.
                do
                {
                    try
                    {
                        Thread.sleep( 1500 );
                        VirtualSnapshot.device.refreshEIObjectData( VirtualSnapshot );
                    }
                    catch ( Exception e )
                    {
                        break;
                    }
                }
                while ( VirtualSnapshot.isDeleteComplete() == false );
            }
            catch ( Exception ex )
            {
                return RaidToolLib.Fail( raidcmd );
            }
        }

        return RaidToolLib.Successful( raidcmd );
    }
}
