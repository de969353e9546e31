/*
 * Tests how raidcmd runs: one command taken from its arguments, or commands read from standard
 * input until "exit" or the end of input. It also covers what dat/history records, what happens
 * with no agent, and deleting scheduled tasks, sessions and events. Each test starts a fresh
 * agent, and history() reads the history file from the folder raidcmd runs in.
 */
package com.lib.raidcmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class StartTest
{
    StandIn agent;

    @After
    public void stop() throws Exception
    {
        if ( agent != null )
            agent.stop();
    }

    /**
     * Throws if raidcmd never created dat/history in the agent's folder.
     */
    String history() throws Exception
    {
        return new String( Files.readAllBytes( agent.dir.resolve( "dat/history" ) ), StandardCharsets.UTF_8 );
    }

    @Test
    public void deletesALogicalDriveFromTheCommandLine() throws Exception
    {
        agent = new StandIn();
        assertEquals( 0, agent.run( "", "delete", "ld", "0", "-y" ) );
        assertTrue( agent.out, agent.out.startsWith( "0 Successful" ) );
        assertTrue( agent.changes(), agent.changes().contains( "1A del ld 100" ) );
        assertEquals( "delete ld 0 -y\n", history() );
    }

    @Test
    public void readsCommandsUntilExitOrTheEndOfInput() throws Exception
    {
        agent = new StandIn();
        // The blank line is skipped and "exit" stops reading, so the final "delete event" never
        // runs.
        assertEquals( 0, agent.run( "delete ld 0 -y\n\ndelete event x\nexit\ndelete event\n" ) );
        assertTrue( agent.out, agent.out.matches( "(?s)0 Successful.*5 Invalid parameter\\s*" ) );
        assertTrue( agent.changes(), agent.changes().contains( "1A del ld 100" ) );
        assertFalse( agent.changes(), agent.changes().contains( "del event" ) );
        // History keeps each command run, failed ones included, but not blank lines or "exit".
        assertEquals( "delete ld 0 -y\ndelete event x\n", history() );
        // "delete history" empties the file, so only the two commands after it remain. The last
        // one has no trailing newline and still runs.
        assertEquals( 0, agent.run( "delete event x\ndelete history\ndelete schedule x\ndelete event" ) );
        assertTrue( agent.out, agent.out.matches( "(?s)5 Invalid.*5 Invalid.*0 Successful\\s*" ) );
        assertTrue( agent.changes(), agent.changes().contains( "1A del event *" ) );
        assertEquals( "delete schedule x\ndelete event\n", history() );
    }

    @Test
    public void startsWithNoAgent() throws Exception
    {
        agent = new StandIn();
        agent.stop();
        // With the agent stopped, a device command fails with 4, while deleting the history needs
        // no agent and leaves the file empty.
        assertEquals( 4, agent.run( "", "delete", "ld", "0", "-y" ) );
        assertTrue( agent.out, agent.out.startsWith( "4 Device not connected" ) );
        assertEquals( 0, agent.run( "", "delete", "history" ) );
        assertEquals( "", history() );
    }

    @Test
    public void deletesTheNthScheduledTask() throws Exception
    {
        agent = new StandIn();
        // Tasks are numbered from 1, so 0 is not found, and 4 lies past the last task.
        assertEquals( 11, agent.run( "", "delete", "schedule", "0" ) );
        assertTrue( agent.out, agent.out.contains( "11 Not found\nNo such scheduled task '0'" ) );
        assertEquals( 11, agent.run( "", "delete", "schedule", "4" ) );
        assertEquals( 5, agent.run( "", "delete", "schedule", "x" ) );
        assertFalse( agent.changes(), agent.changes().contains( "del task" ) );
        assertEquals( 0, agent.run( "", "delete", "schedule", "3" ) );
        assertTrue( agent.changes(), agent.changes().endsWith( "1A del task 3\n" ) );
        // Once task 3 is gone, number 3 no longer exists. Deleting number 1 twice removes task 1
        // and then task 2, which has moved up to first.
        assertEquals( 11, agent.run( "", "delete", "schedule", "3" ) );
        assertEquals( 0, agent.run( "", "delete", "schedule", "1" ) );
        assertTrue( agent.changes(), agent.changes().endsWith( "1A del task 1\n" ) );
        assertEquals( 0, agent.run( "", "delete", "schedule", "1" ) );
        assertTrue( agent.changes(), agent.changes().endsWith( "1A del task 2\n" ) );
    }

    @Test
    public void deletesTheSessionOfAnotherController() throws Exception
    {
        agent = new StandIn();
        // In one process, a session already removed cannot be removed again (6). 1A's own session
        // is in use (1), and 3C is unknown (6).
        assertEquals( 0, agent.run( "delete session 2B -y\ndelete session 2B -y\n" ) );
        assertTrue( agent.out, agent.out.matches( "(?s)0 Successful.*6 Invalid target.*" ) );
        assertEquals( 1, agent.run( "", "delete", "session", "1A", "-y" ) );
        assertTrue( agent.out, agent.out.contains( "1 Failed\nThe session is in use" ) );
        assertEquals( 6, agent.run( "", "delete", "session", "3C", "-y" ) );
        assertEquals( 17, agent.run( "n\n", "delete", "session", "2B" ) );
        assertTrue( agent.out, agent.out.contains( "17 Aborted by the user" ) );
        assertEquals( 0, agent.run( "y\n", "delete", "session", "2B" ) );
        // Removing a session logs no "del" change at the agent.
        assertFalse( agent.changes(), agent.changes().contains( " del " ) );
    }

    @Test
    public void goesOnWhenTheControllerCannotBeLocked() throws Exception
    {
        // With controller B reported first, the lock fails with 13, but the command still runs and
        // reports its own bad parameter. Given a password, no 13 appears and the events are
        // cleared on 2B.
        agent = new StandIn( StandIn.B_FIRST );
        assertEquals( 5, agent.run( "", "delete", "event", "x" ) );
        assertTrue( agent.out, agent.out.matches( "(?s)13 Cannot lock the device\\s*5 Invalid parameter.*" ) );
        assertEquals( 0, agent.run( "", "-pw", "secret", "delete", "event" ) );
        assertFalse( agent.out, agent.out.contains( "13 " ) );
        assertTrue( agent.changes(), agent.changes().contains( "2B del event *" ) );
    }
}
