package com.lib.raidcmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.lib.raidcmd.cmdhandlers.agent.DELETE;

import jalterix.Device;

public class HostTest
{
    StandIn agent;

    @After
    public void stop() throws Exception
    {
        // Null when a test failed before building one.
        if ( agent != null )
            agent.stop();
    }

    /**
     * Asserts that each line is present or absent in the recorded text; that text is the failure
     * message, so a failure shows every request sent.
     */
    void has( boolean present, String... lines ) throws Exception
    {
        for ( String line : lines )
            assertEquals( agent.changes(), present, agent.changes().contains( line ) );
    }

    @Test
    public void deletesTheMappingsOfAVirtualVolumeInDescendingOrder() throws Exception
    {
        agent = new StandIn();
        agent.expect( 0, "0 Successful", "", "delete", "map", "vv", "A1", "-y" );
        int two = agent.changes().indexOf( "1A del lun 2" );
        // Lun 2 must be deleted before lun 1; if lun 1 was never deleted its index is -1 and the
        // check fails as well.
        assertTrue( agent.changes(), two >= 0 && two < agent.changes().indexOf( "1A del lun 1" ) );
        // Only A1's mappings go, so no request touches lun 3 or 4.
        has( false, "del lun 3", "del lun 4" );
    }

    @Test
    public void mapFiltersNarrowTheMappingsByHostGroupAndTriplet() throws Exception
    {
        // Makes logical channel 1 report physical channel 3, which the triplet 3 0 0 below then
        // addresses.
        agent = new StandIn( d -> d.replace( "1A ch id=1 phys=1", "1A ch id=1 phys=3" ) );
        // Without -y the command asks y or n, and the typed y confirms it.
        agent.expect( 0, "(y or n)", "y\n", "delete", "map", "si", "A9" );
        has( true, "1A del lun 3" );
        // The host WEB and group B filters narrow A1's mappings to lun 1 alone.
        agent.expect( 0, "0 Successful", "", "delete", "map", "vv", "A1", "host=WEB", "group=B", "-y" );
        has( true, "1A del lun 1" );
        has( false, "del lun 2" );
        // The listing shown before confirming has the one match, on logical channel 1.
        agent.expect( 0, "1        0   0    A1      00000000000012AC\n", "y\n", "delete", "map", "vv", "A1", "3", "0", "0" );
        has( true, "1A del lun 2" );
        has( false, "del lun 4", "del lun 5" );
    }

    @Test
    public void mapRefusesUnknownVolumesHostsAndMappings() throws Exception
    {
        agent = new StandIn();
        // Answering n ends with status 17, after a listing that names host 12AC.
        agent.expect( 17, "00000000000012AC", "n\n", "delete", "map", "vv", "A1" );
        agent.expect( 5, "ZZ", "", "delete", "map", "vv", "ZZ", "-y" );
        // An x in the triplet is an invalid parameter (5), and a triplet of only two numbers is
        // incomplete (3).
        agent.expect( 5, "x", "", "delete", "map", "vv", "A1", "0", "x", "0", "-y" );
        agent.expect( 3, "3 Incomplete command", "", "delete", "map", "vv", "A1", "0", "0" );
        agent.expect( 11, "No such Virtual Volume", "", "delete", "map", "vv", "B7", "-y" );
        agent.expect( 11, "No such Snapshot image", "", "delete", "map", "si", "A1", "-y" );
        agent.expect( 11, "nobody", "", "delete", "map", "vv", "A1", "host=nobody", "-y" );
        agent.expect( 11, "group=\"a\"", "", "delete", "map", "vv", "A1", "host=db", "group=a", "-y" );
        agent.expect( 11, "No such mapping", "", "delete", "map", "vv", "A1", "3", "0", "0", "-y" );
        agent.expect( 11, "No mapping for this Virtual Volume", "", "delete", "map", "vv", "A2", "-y" );
        // None of the refused commands may have sent a delete request.
        has( false, " del " );
    }

    @Test
    public void mapOnFibreChannelNarrowsByWwnAliasAndGroup() throws Exception
    {
        agent = new StandIn( StandIn.B_FIRST );
        // host=lab matches no mapping of B1, while host esx in group y deletes lun 1 on controller
        // 2B.
        agent.expect( 11, "No mapping", "", "-pw", "secret", "delete", "map", "vv", "B1", "host=lab", "-y" );
        agent.expect( 0, "0 Successful", "", "-pw", "secret", "delete", "map", "vv", "B1", "host=esx", "group=y", "-y" );
        has( true, "2B del lun 1" );
    }

    @Test
    public void deletesAnIqnOrSomeOfItsGroups() throws Exception
    {
        agent = new StandIn();
        agent.expect( 0, "0 Successful", "", "delete", "iqn", "web", "group=b" );
        // Dropping group b rewrites the iqn with groups a and c, the '/' between them
        // percent-encoded as %2F.
        has( true, "1A put iqn id=12AB name=iqn.2026-01.com.example%3Aweb alias=web groups=a%2Fc" );
        agent.expect( 0, "0 Successful", "", "delete", "iqn", "db" );
        int put = agent.changes().indexOf( "1A put iqn id=12AC name=iqn.2026-01.com.example%3Adb alias=db groups=\n" );
        // A whole iqn first has its groups emptied by a put, which must come before its del.
        assertTrue( agent.changes(), put >= 0 && put < agent.changes().indexOf( "1A del iqn 12AC" ) );
    }

    @Test
    public void iqnRefusesUnknownAliasesGroupsAndControllers() throws Exception
    {
        agent = new StandIn();
        agent.expect( 11, "'nobody'", "", "delete", "iqn", "nobody" );
        agent.expect( 11, "'zz'", "", "delete", "iqn", "web", "group=zz" );
        has( false, "put iqn", "del iqn" );
        // Stopped here because the field is about to be replaced.
        agent.stop();
        agent = new StandIn( StandIn.B_FIRST );
        agent.expect( 19, "no iSCSI", "", "-pw", "secret", "delete", "iqn", "web" );
        agent.stop();
        // Removing iqnSupport=1 from the data makes the command unsupported (14).
        agent = new StandIn( d -> d.replace( "iqnSupport=1 ", "" ) );
        agent.expect( 14, "14 Not supported", "", "delete", "iqn", "web" );
        has( false, "put iqn", "del iqn" );
    }

    @Test
    public void deletesWwnGroupsThenTheWwns() throws Exception
    {
        agent = new StandIn( StandIn.B_FIRST );
        agent.expect( 0, "0 Successful", "", "-pw", "secret", "delete", "wwn", "esx", "group=x" );
        // Group x leaves both esx WWNs: id 1 keeps y, and id 2 is left with none.
        has( true, "2B put wwn id=1 host=2100001B32901234 alias=esx groups=y", "2B put wwn id=2 host=2100001B32905678 alias=esx groups=\n" );
        // The alias matches regardless of case, so ESX deletes WWNs 1 and 2 but not 3.
        agent.expect( 0, "0 Successful", "", "-pw", "secret", "delete", "wwn", "ESX" );
        has( true, "2B del wwn 1", "2B del wwn 2" );
        has( false, "del wwn 3" );
        // Once both are deleted, esx is unknown (11).
        agent.expect( 11, "'esx'", "", "-pw", "secret", "delete", "wwn", "esx" );
    }

    @Test
    public void deletesAnIsnsServerThatTakesEffectAfterAReset() throws Exception
    {
        agent = new StandIn();
        agent.expect( 0, "takes effect after the controller is reset", "", "delete", "isns", "1" );
        has( true, " isns=10.0.0.5 " );
        has( false, "1A reset" );
    }

    @Test
    public void isnsResetsTheControllerOnlyWhenConfirmed() throws Exception
    {
        agent = new StandIn();
        // With -r but answering n, the controller is not reset.
        agent.expect( 0, "after the controller is reset", "n\n", "delete", "isns", "1", "-r" );
        has( false, "1A reset" );
        agent.expect( 0, "resetting", "", "delete", "isns", "0", "-r", "-y" );
        has( true, " isns= ", "1A reset" );
    }

    @Test
    public void isnsRefusesBadIndexesMissingServersAndSupport() throws Exception
    {
        agent = new StandIn();
        // Index 5 is past the two servers (5).
        agent.expect( 5, "5 Invalid parameter", "", "delete", "isns", "5" );
        agent.expect( 5, "x", "", "delete", "isns", "x", "-y" );
        has( false, "put dev" );
        agent.stop();
        // With an empty server list, any index finds nothing (1).
        agent = new StandIn( d -> d.replace( "isns=10.0.0.5,10.0.0.6", "isns=" ) );
        agent.expect( 1, "No existing iSNS servers", "", "delete", "isns", "0", "-y" );
        agent.stop();
        agent = new StandIn( d -> d.replace( "isnsSupport=1", "isnsSupport=0" ) );
        agent.expect( 14, "14 Not supported", "", "delete", "isns", "0", "-y" );
        has( false, "put dev" );
    }

    @Test
    public void deletesATrunkGroup() throws Exception
    {
        agent = new StandIn();
        // -r with no index is an incomplete command (3).
        agent.expect( 3, "trunk group index", "", "delete", "trunk", "-r" );
        agent.expect( 1, "No trunk group with index '3'", "", "delete", "trunk", "3" );
        has( false, "del trunk" );
        // Index 0 names the trunk with id 1.
        agent.expect( 0, "takes effect after the controller is reset", "", "delete", "trunk", "0" );
        has( true, "1A del trunk 1" );
        agent.expect( 1, "No existing trunk groups", "", "delete", "trunk", "0" );
    }

    @Test
    public void trunkChangesTakingEffectAtOnceCancelTheReset() throws Exception
    {
        agent = new StandIn( StandIn.B_FIRST );
        // On 2B the change took effect at once, so even -r -y sends no reset.
        agent.expect( 0, "The change took effect.", "", "-pw", "secret", "delete", "trunk", "0", "-r", "-y" );
        has( true, "2B del trunk 1" );
        has( false, "2B reset" );
    }

    @Test
    public void findsMappedDrivesAndLogicalChannels() throws Exception
    {
        agent = new StandIn( d -> d.replace( "1A ch id=1 phys=1", "1A ch id=1 phys=3" ) );
        Device d = new Device( "127.0.0.1", 58632, 0x1A, 0x1A, (byte) 4, false, false, false );
        try
        {
            // Loads channels and host LUNs before the helpers below query them.
            d.initAllChannels();
            d.initAllHostLuns();
            // Drive 0x103 has a mapping, and 0x100 has none.
            assertTrue( new DELETE().checkLdLvMapped( d, 0x103 ) );
            assertFalse( new DELETE().checkLdLvMapped( d, 0x100 ) );
            RaidCmd raidcmd = new RaidCmd();
            raidcmd.m_device = d;
            // After the replace, physical 3 gives logical 1, while physical 1 and 2 give -1.
            assertEquals( 1, new DELETE().getChannelLogicalFromPhysicalNumber( raidcmd, 3 ) );
            assertEquals( -1, new DELETE().getChannelLogicalFromPhysicalNumber( raidcmd, 1 ) );
            assertEquals( -1, new DELETE().getChannelLogicalFromPhysicalNumber( raidcmd, 2 ) );
        }
        finally
        {
            // In finally so that a failed assertion still closes the connection.
            d.forceClose();
        }
    }
}
