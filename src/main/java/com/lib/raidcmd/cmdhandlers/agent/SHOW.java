/*
 * Lists logical drives, volumes or host LUN maps of the current controller, and builds the tables
 * that other commands print. execute splits the parameters on single spaces, checks for a
 * connection and at least two words, then fills String[] rows for either form and prints them as
 * one table with return code 0. Each get*Output helper turns a list of controller objects into
 * rows and hands them to table, which only wraps a header and rows in a new StdOutput; its caller
 * does the printing. Errors go through RaidToolLib, which prints the code's text and returns the
 * code.
 */
package com.lib.raidcmd.cmdhandlers.agent;

import jalterix.Device;
import jalterix.data.Channel;
import jalterix.data.EIObject;
import jalterix.data.LogicalDrive;
import jalterix.data.LunPackage;
import jalterix.dataService.BAS;
import jalterix.dataService.BAT;
import jalterix.dataService.SAS;
import jalterix.dataService.SMP;
import jalterix.dataService.SMS;

import com.lib.raidcmd.ICommand;
import com.lib.raidcmd.RaidCmd;
import com.lib.raidcmd.cmdhandlers.RAIDlib.RaidToolLib;
import com.lib.raidcmd.cmdhandlers.misc.StdOutput;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handler for the show subcommand, in the forms the delete previews run: "ld|lv <i[,j...]>
 * -status" lists those logical drives or volumes by their positions, "map vv|si=<hex-id>
 * [channel=<physical> id=n lun=n] hostidlist=<id,...> -status" the host LUN maps of that volume
 * to those hosts. The get*Output methods make the tables of the other previews; ids are in hex,
 * as the commands take them.
 */
public class SHOW implements ICommand
{
    @Override
    public int execute( RaidCmd raidcmd, String strParams )
    {
        String[] arrayParms = strParams.split( " " );
        Device device = raidcmd.m_device;

        if ( device == null )
            return RaidToolLib.DeviceNotConnected( raidcmd );

        // Both forms need a kind and at least one more word, so "ld" alone reports code 3 with the
        // help message.
        if ( arrayParms.length < 2 )
            return RaidToolLib.noRequiredParamter( raidcmd );

        ArrayList rows = new ArrayList();
        StdOutput table;
        if ( arrayParms[0].equalsIgnoreCase( "ld" ) || arrayParms[0].equalsIgnoreCase( "lv" ) )
        {
            boolean isLD = arrayParms[0].equalsIgnoreCase( "ld" );
            // The numbers typed are positions in this list, not object ids.
            ArrayList all = device.dataManager.getEIObjects( isLD ? 12 : 13 );
            for ( String idx : arrayParms[1].split( "," ) )
            {
                int i;
                try
                {
                    i = Integer.parseInt( idx );
                }
                catch ( NumberFormatException nfe )
                {
                    return RaidToolLib.invalidParamter( raidcmd, idx );
                }
                // One bad position ends the whole command, so rows already built for earlier
                // positions are never printed; with three drives, "ld 0,5" reports code 11 with
                // '5'.
                if ( i < 0 || i >= all.size() )
                    return RaidToolLib.notExist( raidcmd, "'" + idx + "'" );
                EIObject o = (EIObject) all.get( i );
                // For a drive, the third column is its logical volume id in upper-case hex (26
                // gives "1A"); for a volume, it is its "lds" field.
                rows.add( new String[] { idx, o.str( "id" ), isLD ? Integer.toHexString( ( (LogicalDrive) o ).getLogicalVolumeID() ).toUpperCase() : o.str( "lds" ), o.str( "parts" ), o.num( "shutdown" ) != 0 ? "Shutdown" : "Good" } );
            }
            table = table( raidcmd, new String[] { "Index", "ID", isLD ? "LV" : "LDs", "Partitions", "Status" }, rows );
        }
        else if ( arrayParms[0].equalsIgnoreCase( "map" ) )
        {
            HashMap<String, String> options = new HashMap<String, String>();
            // Every word is scanned, "map" included; only words with '=' after their first
            // character become options, keys in lower case and values as typed, and a repeated key
            // keeps its last value.
            for ( String option : arrayParms )
            {
                if ( option.indexOf( '=' ) > 0 )
                    options.put( option.substring( 0, option.indexOf( '=' ) ).toLowerCase(), option.substring( option.indexOf( '=' ) + 1 ) );
            }
            String volume = options.containsKey( "vv" ) ? options.get( "vv" ) : options.get( "si" );
            // Surrounding the list with commas makes contains match whole ids only: ",0A,1B,"
            // contains ",1B," but not ",B,".
            String hosts = "," + options.get( "hostidlist" ).toUpperCase() + ",";
            for ( Object o : device.dataManager.getEIObjects( Device.LUNS ) )
            {
                LunPackage lun = (LunPackage) o;
                // A map is listed when its type is 2, its volume equals the given id read as hex
                // ("1F" is 31), its host is listed, and any channel, id or lun given matches;
                // channel is checked against the physical number of the map's channel object.
                if ( lun.getPackageType() == 2 && lun.getSnapshotLVolId() == Long.parseLong( volume, 16 ) && hosts.contains( "," + lun.getHostId().toUpperCase() + "," )
                        && matches( options, "channel", ( (Channel) device.find( 10, lun.getLogicalChlNum() ) ).getPhysicalChannelNumber() ) && matches( options, "id", lun.getScsiID() ) && matches( options, "lun", lun.getLunNo() ) )
                    rows.add( new String[] { lun.str( "ch" ), lun.str( "scsi" ), lun.str( "lun" ), volume, lun.getHostId() } );
            }
            // With no matching map, the table holds only its header line.
            table = table( raidcmd, new String[] { "Channel", "ID", "LUN", "Volume", "Host" }, rows );
        }
        else
            return RaidToolLib.invalidParamter( raidcmd, arrayParms[0] );

        // The table is printed without the return-code line that RaidToolLib's reporters print.
        raidcmd.println( table.getOutput() );
        return 0;
    }

    static boolean matches( HashMap<String, String> options, String option, int value )
    {
        // An option that is not given matches any value; one that is given is read as decimal.
        return !options.containsKey( option ) || Integer.parseInt( options.get( option ) ) == value;
    }

    /**
     * Because the header is not null, getOutput prints just the aligned table, never the code
     * text.
     */
    static StdOutput table( RaidCmd raidcmd, String[] header, ArrayList rows )
    {
        StdOutput out = new StdOutput( raidcmd );
        out.setValues( "", 1, 0, "", header, rows );
        return out;
    }

    static StdOutput getSASOutput( RaidCmd raidcmd, ArrayList<SAS> sass )
    {
        ArrayList rows = new ArrayList();
        for ( SAS sas : sass )
            rows.add( new String[] { sas.str( "id" ), sas.str( "type" ), sas.str( "pool" ), String.valueOf( sas.getBelongBAS().size() ) } );
        return table( raidcmd, new String[] { "ID", "Type", "Pool", "Sets" }, rows );
    }

    static StdOutput getBASOutput( RaidCmd raidcmd, ArrayList<BAS> bass )
    {
        ArrayList rows = new ArrayList();
        for ( BAS bas : bass )
            rows.add( new String[] { bas.str( "id" ), bas.str( "sas" ), bas.str( "use" ), String.valueOf( bas.getBelongBAT().size() ), String.valueOf( bas.getCurrentActivatedAndValidBATCnt() ) } );
        return table( raidcmd, new String[] { "ID", "Pool/SC", "Use", "Images", "Active" }, rows );
    }

    static StdOutput getSIOutput( RaidCmd raidcmd, ArrayList<Device> devices, ArrayList<BAT> bats, boolean b )
    {
        ArrayList rows = new ArrayList();
        for ( BAT bat : bats )
        {
            // Only images on the listed devices get a row; the Device column is the uid in
            // lower-case hex, so 255 shows as "ff".
            if ( devices.contains( bat.device ) )
                rows.add( new String[] { Integer.toHexString( bat.device.uid ), bat.str( "id" ), bat.str( "bas" ), bat.num( "active" ) != 0 ? "Active" : "Inactive" } );
        }
        return table( raidcmd, new String[] { "Device", "ID", "Set", "Status" }, rows );
    }

    static StdOutput getVVOutput( RaidCmd raidcmd, ArrayList<BAT> vvs, boolean b )
    {
        ArrayList rows = new ArrayList();
        // The Pool column is the image's pool uid in upper-case hex.
        for ( BAT vv : vvs )
            rows.add( new String[] { vv.str( "id" ), vv.str( "name" ), vv.str( "size" ), Long.toHexString( vv.getSASUid() ).toUpperCase() } );
        return table( raidcmd, new String[] { "ID", "Name", "Size", "Pool" }, rows );
    }

    static StdOutput getPoolOutput( RaidCmd raidcmd, ArrayList<SAS> pools, boolean showList )
    {
        ArrayList rows = new ArrayList();
        for ( SAS pool : pools )
            rows.add( new String[] { pool.str( "id" ), pool.str( "size" ), String.valueOf( pool.getBelongBAS().size() ), String.valueOf( pool.getBelongMediaExtent().size() ) } );
        return table( raidcmd, new String[] { "ID", "Size", "Sets", "Media extents" }, rows );
    }

    static StdOutput getVolumeSetOutput( RaidCmd raidcmd, ArrayList<SMS> smss )
    {
        ArrayList rows = new ArrayList();
        for ( SMS sms : smss )
            rows.add( new String[] { sms.str( "id" ), sms.str( "media" ), sms.str( "sas" ) } );
        return table( raidcmd, new String[] { "ID", "Volume", "Pool/SC" }, rows );
    }

    static StdOutput getReplicaOutput( RaidCmd raidcmd, ArrayList<SMP> smps, boolean b )
    {
        ArrayList rows = new ArrayList();
        for ( SMP smp : smps )
            rows.add( new String[] { smp.str( "id" ), smp.str( "src" ), smp.str( "dst" ) } );
        return table( raidcmd, new String[] { "ID", "Source set", "Target set" }, rows );
    }
}
