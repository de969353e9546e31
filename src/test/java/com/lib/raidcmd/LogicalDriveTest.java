/*
 * Tests raidcmd's delete commands for logical drives, logical volumes and partitions against a
 * fresh StandIn agent process. Each run is judged by its exit code, its printed output and the
 * change lines the agent logs. The refusal tests run every refused command first and then search
 * the cumulative log, which shows that none of them changed anything. The @After method stops the
 * agent, so no deletion carries into another test.
 */
package com.lib.raidcmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class LogicalDriveTest
{
    /**
     * Set by each test and stopped after it; stays null if a test fails before starting one.
     */
    StandIn agent;

    @After
    public void stop() throws Exception
    {
        if ( agent != null )
            agent.stop();
    }

    /**
     * Runs raidcmd and asserts its exit code and a fragment of its output. A trailing "-y" skips
     * the confirmation, so no input is sent; otherwise "n\n" answers the prompt, which is how the
     * aborted cases yield code 17. args must be non-empty, or the last-element lookup throws.
     */
    void check( int code, String text, String... args ) throws Exception
    {
        agent.expect( code, text, args[args.length - 1].equals( "-y" ) ? "" : "n\n", args );
    }

    @Test
    public void deletesLogicalDrivesAfterThePreview() throws Exception
    {
        agent = new StandIn();
        assertEquals( agent.out, 0, agent.run( "y\n", "delete", "logical-drive", "0,6" ) );
        // The preview lists drive 0 and drive 6 with their agent ids 100 and 106 before the "(y or
        // n)" prompt.
        assertTrue( agent.out, agent.out.matches( "(?s).*\n0 +100 .*\n6 +106 .*\\(y or n\\).*0 Successful\n" ) );
        // Removing drive 0 also logs the removal of power 1, before drive 106 goes, so the drives
        // are handled in the order given.
        assertTrue( agent.changes(), agent.changes().endsWith( "1A del ld 100\n1A del power 1\n1A del ld 106\n" ) );
    }

    @Test
    public void checksEveryDriveBeforeDeletingAny() throws Exception
    {
        agent = new StandIn();
        // Each request pairs a valid drive with a refused one, yet the final check finds no
        // deletion, so all listed drives are validated before any is removed.
        check( 15, "15 Invalid status\nCan not delete logical drive '1'", "delete", "ld", "1,0", "-y" );
        check( 15, "member of a logical volume: '2'", "delete", "ld", "0,2", "-y" );
        check( 15, "15 Invalid status\nThe logical drive is mapped to a host: '3'", "delete", "ld", "0,3", "-y" );
        check( 15, "15 Invalid status\nThe logical drive is used by a snapshot set: '4'", "delete", "ld", "0,4", "-y" );
        check( 15, "15 Invalid status\nThe logical drive is used by a snapshot container: '5'", "delete", "ld", "0,5", "-y" );
        check( 11, "11 Not found", "delete", "ld", "0,7", "-y" );
        // A negative index counts as not found (11), while a non-numeric one is a bad parameter
        // (5).
        check( 11, "11 Not found", "delete", "ld", "-1", "-y" );
        check( 5, "5 Invalid parameter\n 'x'", "delete", "ld", "0,x", "-y" );
        check( 17, "17 Aborted by the user", "delete", "ld", "0" );
        assertFalse( agent.changes(), agent.changes().contains( " del " ) );
    }

    @Test
    public void eachCommandAtOnePromptActsOnTheListsTheOneBeforeLeft() throws Exception
    {
        agent = new StandIn();
        // The commands run in one process, and each index is resolved against the lists the
        // command before left. After 100 goes, the new drive 0 is refused because it is a volume
        // member. Once volume 200 is gone, drive 1 maps to 102.
        assertEquals( 0, agent.run( "delete ld 0 -y\ndelete ld 0 -y\ndelete lv 0 -y\ndelete ld 1 -y\n" ) );
        assertTrue( agent.out, agent.out.matches( "(?s)0 Successful\n15 Invalid status\n.*'0'\n0 Successful\n0 Successful\\s*" ) );
        assertTrue( agent.changes(), agent.changes().endsWith( "1A del ld 100\n1A del power 1\n1A del lv 200\n1A del ld 102\n" ) );
    }

    @Test
    public void deletesLogicalVolumes() throws Exception
    {
        agent = new StandIn();
        check( 15, "15 Invalid status\nCan not delete logical volume '1'", "delete", "lv", "1,0", "-y" );
        check( 15, "15 Invalid status\nThe logical volume is mapped to a host: '2'", "delete", "lv", "0,2", "-y" );
        check( 11, "11 Not found", "delete", "lv", "3", "-y" );
        check( 17, "17 Aborted by the user", "delete", "lv", "0" );
        assertFalse( agent.changes(), agent.changes().contains( " del " ) );
        assertEquals( agent.out, 0, agent.run( "y\n", "delete", "lv", "0" ) );
        assertTrue( agent.out, agent.out.matches( "(?s).*\n0 +200 +102 .*\\(y or n\\).*0 Successful\n" ) );
        assertTrue( agent.changes(), agent.changes().endsWith( "\n1A del lv 200\n" ) );
    }

    @Test
    public void deletesAPartitionByMergingIt() throws Exception
    {
        // Gives volume 0 three partitions of sizes 1, 2 and 4. Removing its first partition merges
        // it into the next, giving 3,4, sent with the comma encoded as %2C.
        agent = new StandIn( d -> d.replace( "lds=102 parts=4000000000", "lds=102 parts=1,2,4" ) );
        assertEquals( agent.out, 0, agent.run( "", "delete", "part", "ld", "6", "part=1", "-y" ) );
        assertEquals( agent.out, 0, agent.run( "y\n", "delete", "part", "lv", "0" ) );
        assertTrue( agent.out, agent.out.contains( "(y or n)" ) && agent.out.endsWith( "0 Successful\n" ) );
        assertTrue( agent.changes(), agent.changes().endsWith( "1A put ld id=106 parts=800000000%2C200000000\n1A put lv id=200 parts=3%2C4 lds=102\n" ) );
    }

    @Test
    public void refusesPartitionsInUse() throws Exception
    {
        agent = new StandIn();
        check( 19, "19 Not allowed\nThe partition is mapped to a host.", "delete", "part", "ld", "3", "part=1", "-y" );
        check( 19, "19 Not allowed\nThe partition is mapped to a host.", "delete", "part", "lv", "2", "-y" );
        check( 19, "used by a snapshot set", "delete", "part", "ld", "4", "-y" );
        check( 19, "used by a snapshot container", "delete", "part", "ld", "5", "part=0", "-y" );
        check( 11, "11 Not found\nNo such partition '3'", "delete", "part", "ld", "6", "part=3", "-y" );
        check( 11, "11 Not found", "delete", "part", "ld", "7", "-y" );
        // "vv" is not a target this command takes, so the command counts as incomplete (3).
        check( 3, "3 Incomplete command", "delete", "part", "vv", "6", "-y" );
        check( 17, "17 Aborted by the user", "delete", "part", "ld", "6", "part=1" );
        assertFalse( agent.changes(), agent.changes().contains( " put " ) );
    }
}
