package com.lib.raidcmd.cmdhandlers.RAIDlib;

import jalterix.AgentException;
import jalterix.Device;
import jalterix.EIException;
import jalterix.data.EIObject;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.MediaExtentId;
import jalterix.dataService.SMP;
import jalterix.dataService.SMS;

/**
 * Helpers for virtual volumes, snapshots and volume pairs.
 */
public class RaidToolLibVirtual
{
    /**
     * Deletes an object on its controller, trying again every 250 ms while the controller answers
     * busy (status 1). The controller completes the delete at once; one already deleted is done.
     */
    static void delete( Device device, EIObject o ) throws AgentException, EIException, InterruptedException
    {
        // Ends only when o.deleted is set, after a delete succeeds. A busy answer is retried with
        // no limit; any other status is thrown.
        while ( !o.deleted )
        {
            try
            {
                device.delete( o );
            }
            catch ( EIException e )
            {
                if ( e.status != 1 )
                    throw e;
                Thread.sleep( 250 );
            }
        }
    }

    public static void delBASProcess( BAS bas ) throws AgentException, EIException, InterruptedException
    {
        delete( bas.device, bas );
    }

    public static void delBATProcess( BAT bat ) throws AgentException, EIException, InterruptedException
    {
        delete( bat.device, bat );
    }

    public static void delSMPProcess( SMP smp ) throws AgentException, EIException, InterruptedException
    {
        delete( smp.device, smp );
    }

    public static void delSMSProcess( SMS sms, Device owner ) throws AgentException, EIException, InterruptedException
    {
        // The SMS is deleted on the owner passed in, not on the device it holds.
        delete( owner, sms );
    }

    /** Whether a pair of the device has that volume as its source (or else as its target). */
    static boolean isPairSMS( Device device, long mediaId, boolean source )
    {
        for ( Object smp : device.dataManager.getEIObjects( 32 ) )
        {
            // Pairs with no source or target set on the side asked about are skipped.
            SMS sms = source ? ( (SMP) smp ).getSrcSMS() : ( (SMP) smp ).getDestSMS();
            if ( sms != null && sms.getAffLogicalMediaId() == mediaId )
                return true;
        }
        return false;
    }

    public static boolean isSrcSMS( Device device, long mediaId )
    {
        return isPairSMS( device, mediaId, true );
    }

    public static boolean isTargetSMS( Device device, long mediaId )
    {
        return isPairSMS( device, mediaId, false );
    }

    /**
     * Unassigns the volume from the controller its media extents are assigned to: -2 when the
     * device has no media extent access, -1 when the volume is not assigned, else 0.
     */
    public static int unassignVV( Device device, long vvId, boolean flag ) throws AgentException, EIException
    {
        // -2 is returned before the media extent ids are read again.
        if ( !device.supportMediaExtentAccess() )
            return -2;
        device.initAllMediaExtentId();
        if ( !device.isVVAssignedRemote( vvId ) )
            return -1;
        for ( Object o : device.dataManager.getEIObjects( 42 ) )
        {
            MediaExtentId me = (MediaExtentId) o;
            // Only entries for this volume that have a nonzero host are unset.
            if ( me.getMediaExtentVolumeId() == vvId && me.id( "host" ) != 0 )
                device.unSetMediaExtendedHostInfo( me.source );
        }
        return 0;
    }
}
