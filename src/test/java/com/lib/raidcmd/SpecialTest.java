/*
 * Tests "special mainPair", which reads pair records from dat/recover, repairs on controller 2B
 * each pair whose record it accepts, and deletes the records it handled. Most records are written
 * into the agent's working folder before a raidcmd run. One test instead calls SPECIAL.mainPair in
 * this JVM, where the relative dat/recover resolves against the test's own folder. @After destroys
 * any daemon, stops the agent and removes the two records that test writes there. The daemon test
 * steers the loop through its output lines and a ".4" file.
 */
package com.lib.raidcmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.lib.raidcmd.cmdhandlers.agent.SPECIAL;

public class SpecialTest
{
    /**
     * Relative, so it resolves against the folder the tests run in, not the agent's temporary
     * folder.
     */
    static final Path MAIN = Paths.get( "dat/recover" );
    /**
     * The expected tail of the log for pair 2F: the host scan is paused for 300 s, the pair is
     * updated, B3 is unmapped and mapped again as a LUN of type 2, and the pause is set back to 0
     * s.
     */
    static final String RECOVERED = "(?s).*host scan paused for 300 s\n2B put smp id=2F op=1 [^\n]*\n2B put me id=3 vol=B3 host=0\n"
        + "2B put lun [^\n]*vol=B3[^\n]*type=2\nhost scan paused for 0 s\n";

    StandIn agent;
    Process daemon;

    @After
    public void stop() throws Exception
    {
        if ( daemon != null )
            daemon.destroy();
        if ( agent != null )
            agent.stop();
        Files.deleteIfExists( MAIN.resolve( "000000000000002F" ) );
        Files.deleteIfExists( MAIN.resolve( "0000000000000030" ) );
    }

    /**
     * Creates the folder if needed and writes the text plus a newline, replacing any file of that
     * name.
     */
    static void write( Path dir, String name, String text ) throws Exception
    {
        Files.createDirectories( dir );
        Files.write( dir.resolve( name ), ( text + "\n" ).getBytes( StandardCharsets.UTF_8 ) );
    }

    @Test
    public void recoversThePairsWhoseSourceIsGone() throws Exception
    {
        agent = new StandIn();
        Path rec = agent.dir.resolve( "dat/recover" );
        // Each record holds five fields: two volumes, a pair id and two controllers. Only 2F leads
        // to changes. The record for 30 is kept, 31's record is deleted without any change for B4,
        // and the file named "other" is ignored.
        write( rec, "IFTHA000000000000002F", "A60 B3 2F 1A 2B" );
        write( rec, "IFTHA0000000000000030", "A1 B1 30 1A 2B" );
        write( rec, "IFTHA0000000000000031", "A61 B4 31 1A 2B" );
        write( rec, "other", "A62 B3 32 1A 2B" );
        assertEquals( 0, agent.run( "", "special", "mainPair" ) );
        assertTrue( agent.changes(), agent.changes().matches( RECOVERED ) );
        assertFalse( agent.changes(), agent.changes().contains( "B4" ) || agent.changes().contains( "B1" ) );
        assertTrue( agent.out, agent.out.contains( "vv not assigned to remote" ) && agent.out.contains( "0 Successful" ) );
        assertFalse( agent.out, agent.out.contains( "PairID:32" ) || agent.out.contains( "PairID:30" ) );
        assertFalse( Files.exists( rec.resolve( "IFTHA000000000000002F" ) ) || Files.exists( rec.resolve( "IFTHA0000000000000031" ) ) );
        assertTrue( Files.exists( rec.resolve( "IFTHA0000000000000030" ) ) && Files.exists( rec.resolve( "other" ) ) );
    }

    @Test
    public void daemonRepeatsUntilToldToStop() throws Exception
    {
        agent = new StandIn();
        // This stop file exists before the daemon starts, yet the daemon still reaches
        // "Waiting...", so it does not end the run.
        write( agent.dir, ".4", "kill yourself" );
        daemon = agent.start( "special", "mainPair", "-daemon" );
        BufferedReader out = new BufferedReader( new InputStreamReader( daemon.getInputStream(), StandardCharsets.UTF_8 ) );
        String line;
        // Reads up to the first "Waiting..." line, so the first pass over the empty folder is over
        // before a record is added.
        while ( ( line = out.readLine() ) != null && !line.equals( "Waiting..." ) )
            ;
        assertFalse( agent.changes(), agent.changes().contains( "put" ) );
        write( agent.dir.resolve( "dat/recover" ), "IFTHA000000000000002F", "A60 B3 2F 1A 2B" );
        // "Delete File:" shows that the new record has been handled.
        while ( ( line = out.readLine() ) != null && !line.startsWith( "Delete File:" ) )
            ;
        // Writing ".4" now stops the daemon, which must exit with 0 within 20 seconds and remove
        // the file.
        write( agent.dir, ".4", "kill yourself" );
        assertTrue( daemon.waitFor( 20, TimeUnit.SECONDS ) );
        assertEquals( 0, daemon.exitValue() );
        assertTrue( new String( StandIn.readAll( daemon ), StandardCharsets.UTF_8 ).contains( "0 Successful" ) );
        assertTrue( agent.changes(), agent.changes().matches( RECOVERED ) );
        assertFalse( Files.exists( agent.dir.resolve( ".4" ) ) );
    }

    @Test
    public void rejectsBadParametersAndUnreadableRecords() throws Exception
    {
        agent = new StandIn();
        // No subcommand gives 3, while an unknown subcommand or an extra argument gives 5, and
        // none of these starts the loop.
        assertEquals( 3, agent.run( "", "special" ) );
        assertEquals( 5, agent.run( "", "special", "foo" ) );
        assertEquals( 5, agent.run( "", "special", "mainPair", "foo" ) );
        assertFalse( agent.out, agent.out.contains( "Looping" ) );
        assertEquals( 0, agent.run( "", "special", "mainPair" ) );
        assertTrue( agent.out, agent.out.contains( "recover file not exist!" ) );
        Path rec = agent.dir.resolve( "dat/recover" );
        write( rec, "IFTHA000000000000002F", "A60 B3 2F 1A 2B" );
        // A record with only two fields makes the run report an exception and retry. Nothing is
        // changed, not even for the valid 2F record, which is kept.
        write( rec, "IFTHA0000000000000040", "A60 B3" );
        assertEquals( 0, agent.run( "", "special", "mainPair" ) );
        assertTrue( agent.out, agent.out.contains( "exception occured, retry." ) );
        assertFalse( agent.changes(), agent.changes().contains( "put" ) || agent.changes().contains( "paused" ) );
        assertTrue( Files.exists( rec.resolve( "IFTHA000000000000002F" ) ) );
    }

    @Test
    public void mainPairRecoversBareNamedRecords() throws Exception
    {
        agent = new StandIn();
        write( MAIN, "000000000000002F", "A60 B3 2F 1A 2B" );
        write( MAIN, "0000000000000030", "A1 B4 30 1A 2B" );
        // Runs in this JVM with a new RaidCmd, so the records are read from MAIN; only 2F's
        // changes appear, and only its record is removed.
        assertEquals( 0, new SPECIAL().mainPair( new RaidCmd(), new String[] { "mainPair" } ) );
        assertTrue( agent.changes(), agent.changes().matches( "(?s).*\n2B put me id=3 vol=B3 host=0\n2B put lun [^\n]*vol=B3[^\n]*type=2\n" ) );
        assertFalse( agent.changes(), agent.changes().contains( "B4" ) );
        assertFalse( Files.exists( MAIN.resolve( "000000000000002F" ) ) );
        assertTrue( Files.exists( MAIN.resolve( "0000000000000030" ) ) );
    }
}
