package com.lib.raidcmd.cmdhandlers.RAIDlib;

import com.lib.raidcmd.RaidCmd;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.Channel;
import jalterix.data.EIObject;
import jalterix.data.LogicalDrive;
import jalterix.data.LunPackage;
import jalterix.data.RemoteMediaExtent;
import jalterix.dataService.BAS;
import jalterix.dataService.SASMediaExtent;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;

import tool.Tool;

/**
 * The commands' common helpers: reporting a result, the device pool of the sessions, and the
 * rules on logical drives and volumes.
 *
 * Return codes, whose texts are the messages "code_N": 0 successful, 1 failed, 2 unknown
 * parameter, 3 incomplete command or missing parameter, 4 device not connected, 5 invalid
 * parameter, 6 invalid target, 11 not found, 13 cannot lock the device, 14 not supported by the
 * firmware, 15 invalid status, 17 aborted by the user, 19 not allowed, 21 error answered by the
 * controller.
 */
public class RaidToolLib
{
    /**
     * Set by the RaidCmd constructor. printDbgAndStd and isSnapshotSchedulingSupported need it set
     * before they are called.
     */
    static RaidCmd s_raidcmd;
    /** The sessions: a Device for each controller opened. */
    static ArrayList s_devices = new ArrayList();
    /** The password of each session, by device uid. */
    static HashMap<Long, String> s_passwords = new HashMap<Long, String>();

    /** Accepts the pair recovery records: "IFTHA" and the pair id in 16 upper-case hex digits. */
    public static class ifthaFilter implements FilenameFilter
    {
        public ifthaFilter()
        {
        }

        @Override
        public boolean accept( File dir, String name )
        {
            // The whole name must match: 21 characters, and lower-case hex is rejected.
            return name.matches( "IFTHA[0-9A-F]{16}" );
        }
    }

    public static void setRaidCmd( RaidCmd raidcmd )
    {
        s_raidcmd = raidcmd;
    }

    /** Prints a result and returns its code. */
    static int report( RaidCmd raidcmd, int code, String msg )
    {
        // A null header makes getOutput print the code line and the message instead of a table.
        raidcmd.stdOP.setValues( "", 1, code, msg, null, null );
        raidcmd.println( raidcmd.stdOP.getOutput() );
        return code;
    }

    public static int Successful( RaidCmd raidcmd )
    {
        return Successful( raidcmd, "" );
    }

    public static int Successful( RaidCmd raidcmd, String status )
    {
        return report( raidcmd, 0, status );
    }

    public static int Fail( RaidCmd raidcmd )
    {
        return Fail( raidcmd, "" );
    }

    public static int Fail( RaidCmd raidcmd, String msg )
    {
        return report( raidcmd, 1, msg );
    }

    public static int unknownParamter( RaidCmd raidcmd )
    {
        return report( raidcmd, 2, "" );
    }

    /**
     * An incomplete command is reported the same way as a missing parameter, code 3, with the help
     * hint.
     */
    public static int IncompleteCmd( RaidCmd raidcmd )
    {
        return noRequiredParamter( raidcmd );
    }

    public static int noRequiredParamter( RaidCmd raidcmd )
    {
        return noRequiredParamter( raidcmd, raidcmd.getProperty( "general_output_use_help" ) );
    }

    public static int noRequiredParamter( RaidCmd raidcmd, String msg )
    {
        return report( raidcmd, 3, msg );
    }

    public static int DeviceNotConnected( RaidCmd raidcmd )
    {
        return report( raidcmd, 4, "" );
    }

    public static int invalidParamter( RaidCmd raidcmd, String param )
    {
        return report( raidcmd, 5, param );
    }

    public static int InvalidTarget( RaidCmd raidcmd, String target )
    {
        return report( raidcmd, 6, target );
    }

    public static int notExist( RaidCmd raidcmd, String msg )
    {
        return report( raidcmd, 11, msg );
    }

    public static int notSupportFW( RaidCmd raidcmd )
    {
        return notSupportFW( raidcmd, "" );
    }

    public static int notSupportFW( RaidCmd raidcmd, String msg )
    {
        return report( raidcmd, 14, msg );
    }

    public static int invalidStatus( RaidCmd raidcmd, String msg )
    {
        return report( raidcmd, 15, msg );
    }

    public static int userAbort( RaidCmd raidcmd )
    {
        return report( raidcmd, 17, "" );
    }

    public static int EIException( RaidCmd raidcmd )
    {
        return report( raidcmd, 21, "" );
    }

    public static void printDbg( String msg )
    {
        Tool.printDebugMsg( msg );
    }

    public static void printDbg( String msg, Exception e )
    {
        Tool.printDebugMsg( msg, e );
    }

    public static void printDbgAndStd( String msg )
    {
        printDbg( msg );
        s_raidcmd.println( msg );
    }

    // The device pool.

    public static ArrayList getDevicePool()
    {
        return s_devices;
    }

    public static int getDeviceCount()
    {
        return s_devices.size();
    }

    /** The session of that controller, null if it is not open. */
    public static Device getDeviceByUID( int uid )
    {
        for ( Object device : s_devices )
        {
            if ( ( (Device) device ).uid == uid )
                return (Device) device;
        }
        return null;
    }

    public static boolean isDevicePoolContains( long uid )
    {
        // The uid must fit in an int. Otherwise the cast would match a truncated uid; for example,
        // 0x100000001 would become 1.
        return uid == (int) uid && getDeviceByUID( (int) uid ) != null;
    }

    /** Closes the session of that controller. */
    public static void removeDeviceInPoolByUID( long uid )
    {
        // Precondition: the session is open. It leaves the pool before it is closed.
        Device device = getDeviceByUID( (int) uid );
        s_devices.remove( device );
        device.forceClose();
    }

    public static void setPwd( long uid, String password )
    {
        // Replaces any earlier password for that uid.
        s_passwords.put( uid, password );
    }

    public static void rmPwd( long uid )
    {
        s_passwords.remove( uid );
    }

    /**
     * Whether every media extent's logical drive is reachable: on the device, or on another
     * session that assigns it to the device.
     */
    public static boolean isMediaExtentDeviceInSession( Device device, ArrayList<SASMediaExtent> meList )
    {
        for ( SASMediaExtent me : meList )
        {
            // An extent is reachable if its device has the drive, or if some open session has an
            // object of type 41 for that volume. An empty list gives true.
            boolean reachable = me.device.getLDObject( me.getLdLvId() ) != null;
            for ( Object o : device.dataManager.getEIObjects( 41 ) )
            {
                RemoteMediaExtent rME = (RemoteMediaExtent) o;
                if ( rME.getLogicalVolumeID() == me.getLdLvId() && getDeviceByUID( rME.getDeviceUid() ) != null )
                    reachable = true;
            }
            if ( !reachable )
                return false;
        }
        return true;
    }

    public static boolean isSnapshotSchedulingSupported()
    {
        // Reads the current controller, so m_device must not be null.
        return s_raidcmd.m_device.isSnapshotSchedulingSupported();
    }

    /** Maps the volume to the host at the first free LUN of the first ID of the first host channel. */
    public static void createDefaultMap( Device device, long vvId, String hostId ) throws AgentException, EIException
    {
        // Uses the first host channel and its first host ID. The LUN is the lowest free one: with
        // LUNs 0, 1 and 3 in use, it is 2.
        Channel ch = device.getHostChannel()[0];
        int scsiId = ch.getHostIdList( true )[0];
        int lun = 0;
        while ( device.getHostLun( ch.getLogicalChannelNumber(), scsiId, lun ).size() > 0 )
            lun++;
        LunPackage map = new LunPackage();
        map.kind = "lun";
        map.set( "ch", ch.getLogicalChannelNumber() ).set( "scsi", scsiId ).set( "lun", lun ).set( "type", 2 );
        device.put( map.setId( "vol", vvId ).set( "host", hostId ) );
    }

    // Logical drives and volumes, and their partitions.

    /** Whether that partition of the logical drive or volume is mapped to a host. */
    public static boolean IsLdLvMapped( Device device, int ldlvId, int partIdx )
    {
        for ( Object o : device.dataManager.getEIObjects( Device.LUNS ) )
        {
            LunPackage lun = (LunPackage) o;
            // Only package type 0 counts as a host map here.
            if ( lun.getPackageType() == 0 && lun.getLogicalVolumeId() == ldlvId && lun.getPartitionNo() == partIdx )
                return true;
        }
        return false;
    }

    /** Whether a snapshot set is made of that partition. */
    public static boolean isPartitionBAS( Device device, int ldlvId, int partIdx )
    {
        for ( Object o : device.dataManager.getEIObjects( 22 ) )
        {
            BAS bas = (BAS) o;
            if ( bas.id( "ld" ) == ldlvId && bas.num( "part" ) == partIdx )
                return true;
        }
        return false;
    }

    /** Whether a pool or snapshot container has that partition as a media extent. */
    public static boolean isPartitionSAS( Device device, int ldlvId, int partIdx )
    {
        for ( Object o : device.dataManager.getEIObjects( Device.SAS_MEDIA ) )
        {
            SASMediaExtent me = (SASMediaExtent) o;
            if ( me.getLdLvId() == ldlvId && me.num( "part" ) == partIdx )
                return true;
        }
        return false;
    }

    /**
     * The partition sizes with partition partIdx (0 when -1) merged into the one before it, or,
     * for the first, into the next.
     */
    public static ArrayList mergePart( ArrayList parts, int partIdx )
    {
        // Works on a copy, so the caller's list is unchanged. [10,20,30] at 2 gives [10,50], and
        // at 0 gives [30,30]. A single size is returned as it is.
        ArrayList merged = new ArrayList( parts );
        int n = partIdx < 0 ? 0 : partIdx;
        if ( merged.size() > 1 )
        {
            int into = n == 0 ? 1 : n - 1;
            merged.set( into, (Long) merged.get( into ) + (Long) merged.get( n ) );
            merged.remove( n );
        }
        return merged;
    }

    /** Writes the partition sizes of the logical drive or volume. */
    public static int setLDLVPartition( RaidCmd raidcmd, int ldlvId, ArrayList layout )
    {
        Device device = raidcmd.m_device;
        // Looks for a logical drive (type 12) first, then a volume (type 13), the types that SHOW
        // lists for ld and lv.
        EIObject ldlv = device.find( 12, ldlvId ) != null ? device.find( 12, ldlvId ) : device.find( 13, ldlvId );
        // The list's text "[10, 20]" becomes "10,20" once the spaces and brackets are removed.
        String parts = layout.toString().replace( " ", "" );
        try
        {
            device.put( ldlv.set( "parts", parts.substring( 1, parts.length() - 1 ) ) );
        }
        catch ( AgentException e )
        {
            return Fail( raidcmd );
        }
        catch ( EIException e )
        {
            return EIException( raidcmd );
        }
        return Successful( raidcmd );
    }

    /** Removes the power-saving setting of a logical drive, if it has one. */
    public static void deleteLDPowerSaving( Device device, LogicalDrive ld ) throws AgentException, EIException
    {
        // Deletes every power setting whose "ld" matches, not only the first.
        for ( Object setting : device.list( "power" ) )
        {
            if ( ( (EIObject) setting ).id( "ld" ) == ld.getLogicalDriveID() )
                device.delete( (EIObject) setting );
        }
    }
}
