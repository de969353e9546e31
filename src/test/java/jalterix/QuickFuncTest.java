/*
 * Tests the QuickFunc helpers against a Device linked to a local agent, checking both what they
 * return and the ordered change lines the agent logs. Before each test a fresh agent and device
 * are made and the device loads its SAS, BAS, BAT and host LUN objects. After each test the device
 * is closed and then the agent stopped. Results are compared as hex uid lists, and change logs
 * through inOrder, which lets other lines fall between the expected ones.
 */
package jalterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lib.raidcmd.StandIn;

import jalterix.data.EIObject;
import jalterix.dataService.BAT;
import jalterix.dataService.SAS;

public class QuickFuncTest
{
    StandIn agent;
    Device  a;

    @Before
    public void start() throws Exception
    {
        agent = new StandIn();
        a = new Device( "127.0.0.1", 58632, 0x1A, 0x1A, (byte) 4, false, false, false );
        a.initAllSASAndBASAndBAT();
        a.initAllHostLuns();
    }

    @After
    public void stop() throws Exception
    {
        // The device closes first, so its connection ends while the agent is still running.
        a.forceClose();
        agent.stop();
    }

    /**
     * Joins the uids as upper-case hex separated by spaces, for example uids 0x500 and 0x501 give
     * "500 501", and an empty list gives "". Every element must be an EIObject or the cast throws.
     */
    static String ids( ArrayList l )
    {
        String s = "";
        for ( Object o : l )
            s += Long.toHexString( ( (EIObject) o ).uid() ).toUpperCase() + " ";
        return s.trim();
    }

    /** Asserts lines holding those words, in that order. */
    static void inOrder( String log, String... lines )
    {
        // Each expected entry must match a line after the one the previous entry matched. The at++
        // in the assertion steps past the match, so one line cannot satisfy two entries: the
        // entries "put" and "put" fail against the lines "put a" and "del a".
        String[] l = log.split( "\n" );
        int at = 0;
        for ( String words : lines )
        {
            while ( at < l.length && !has( l[at], words ) )
                at++;
            assertTrue( words + " in order in " + log, at++ < l.length );
        }
    }

    static boolean has( String line, String words )
    {
        // Padding with spaces makes each word match only whole, so "bas=602" matches neither
        // "bas=6020" nor "id=602".
        for ( String w : words.split( " " ) )
            if ( !( " " + line + " " ).contains( " " + w + " " ) )
                return false;
        return true;
    }

    @Test
    public void listsPoolsVolumesAndMappedImages() throws Exception
    {
        assertEquals( "500 501 502 503 504", ids( QuickFunc.getPools( a ) ) );
        assertEquals( "A1 A2 A6 A7 A8", ids( QuickFunc.getVVs( a ) ) );
        assertEquals( "A1", ids( QuickFunc.getMappedVVs( a ) ) );
        assertEquals( "A9", ids( QuickFunc.getMappedSIs( a ) ) );
        // Listing only reads, so no change line for device 1A may appear.
        assertFalse( agent.changes(), agent.changes().contains( "1A " ) );
    }

    @Test
    public void createsAVirtualVolumeWithItsSnapshotSetScheduleAndMinimumSize() throws Throwable
    {
        // A 1 GiB (1L << 30) volume in pool 0x500. The log must show its set first, then the
        // volume written inactive and activated, its snapshot set with a prune policy, and the
        // minimum size last.
        BAT vv = QuickFunc.createVV( a, (SAS) a.find( 20, 0x500 ), 1L << 30, 512, false, "vol9", false );
        assertEquals( 0xA51, vv.getBATUid() );
        inOrder( agent.changes(), "1A put bas id=641 use=vv", "1A put bat id=A51 bas=641 name=vol9 active=0", "1A put bat id=A51 active=1",
                "1A put bas id=642 use=si vv=A51", "1A put policy bas=642 prune=4233600", "1A put bat bas=642 active=0", "1A put bas id=641 minSize=512" );
    }

    @Test
    public void refusesAVolumeLargerThanThePoolAndRemovesItsSet() throws Throwable
    {
        try
        {
            // A 1 TiB (1L << 40) request fails with code 3, the message gives the pool's size, and
            // the set already made is deleted without any volume record.
            QuickFunc.createVV( a, QuickFunc.getPools( a ).get( 0 ), 1L << 40, 0, false, "big", false );
            fail();
        }
        catch ( DSCmdException e )
        {
            assertEquals( 3, e.code );
            assertTrue( e.getMessage(), e.getMessage().contains( "(82.0 GB)" ) );
        }
        inOrder( agent.changes(), "1A put bas id=641 use=vv", "1A del bas 641" );
        assertFalse( agent.changes(), agent.changes().contains( "put bat" ) );
    }

    @Test
    public void takesASnapshotOfEachVolumeLockingAllSourcesBeforeActivating() throws Throwable
    {
        QuickFunc.takeSnapshot( new ArrayList<Object>( Arrays.asList( a.getBATObject( 0xA2 ), a.getBATObject( 0xA7 ) ) ), false );
        String log = agent.changes();
        assertFalse( log, log.contains( "vv=A2" ) );
        inOrder( log, "1A put bas use=si vv=A7", "1A put hostlock bas=602", "1A put hostlock", "1A put bat id=A4 bas=602 active=1", "1A put bat active=1",
                "1A del hostlock", "1A del hostlock" );
        // Every lock must be taken before the first activation, and every activation must come
        // before the first release.
        assertTrue( log, log.lastIndexOf( "put hostlock" ) < log.indexOf( "active=1" ) && log.lastIndexOf( "active=1" ) < log.indexOf( "del hostlock" ) );
        // Every activation on this device throws, so the failure path runs.
        Device failing = new Device( "127.0.0.1", 58632, 0x1A, 0x1A, (byte) 4, false, false, false )
        {
            @Override
            public void setBASActive( long sasUid, long basUid, long x, int purgeId ) throws EIException
            {
                throw new EIException( 5, 2 );
            }
        };
        failing.initAllSASAndBASAndBAT();
        try
        {
            QuickFunc.takeSnapshot( new ArrayList<Object>( Arrays.asList( failing.getBATObject( 0xA2 ), failing.getBATObject( 0xA7 ) ) ), false );
            fail();
        }
        catch ( DSCmdException e )
        {
            assertEquals( 13, e.code );
        }
        failing.forceClose();
        String failed = agent.changes().substring( log.length() );
        // Only lines logged after the first run are counted here. Both locks must still be
        // released after the failure.
        assertEquals( failed, 2, failed.split( "del hostlock" ).length - 1 );
    }

    @Test
    public void completesTheMissingTiersOfASnapshotSetFromItsPool() throws Exception
    {
        // The first call writes the missing tier fields. The second call finds them present,
        // writes nothing and still returns 0, and a null set returns -1.
        assertEquals( 0, QuickFunc.completeBASTierAttribute( a.getBASObject( 0x602 ) ) );
        String log = agent.changes();
        inOrder( log, "1A put bas id=602 tierPrio=0%3A253%2C1%3A254%2C2%3A255", "1A put bas id=602 tierMax=1%3A100%2C2%3A100" );
        assertEquals( 0, QuickFunc.completeBASTierAttribute( a.getBASObject( 0x602 ) ) );
        assertEquals( -1, QuickFunc.completeBASTierAttribute( null ) );
        assertEquals( log, agent.changes() );
    }

    @Test
    public void locksAndUnlocksTheSourceOfASetOrRefusesAnUnknownSet() throws Throwable
    {
        // The value lockVolume returns identifies the lock that unlockVolume releases; here that
        // is lock 1.
        QuickFunc.unlockVolume( a, 0x602, 0xA2, 0, QuickFunc.lockVolume( a, 0x602, 0xA2, 0 ) );
        inOrder( agent.changes(), "1A put hostlock id=1 bas=602 ld=a2 tag=0", "1A del hostlock 1" );
        try
        {
            QuickFunc.lockVolume( a, 0x999, 0xA2, 0 );
            fail();
        }
        catch ( DSCmdException e )
        {
            assertEquals( 22, e.code );
        }
        // Set 0x700 can be locked only once the SMS and SMP objects are loaded.
        a.initAllSMSAndSMP();
        QuickFunc.lockVolume( a, 0x700, 0xA2, 0 );
        inOrder( agent.changes(), "1A del hostlock 1", "1A put hostlock bas=700" );
        assertFalse( agent.changes(), agent.changes().contains( "bas=999" ) );
    }
}
