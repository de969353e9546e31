/*
 * Covers raidcmd's delete commands for snapshot containers, sets, policies, images, virtual
 * volumes, pools, volume sets and replica pairs, each test against a fresh StandIn agent. Most
 * checks use StandIn.expect, whose return is the agent's change log without its first line. An
 * empty string therefore proves a refused command changed nothing, and a full string pins the
 * exact order of the deletions. Some tests edit the agent data before starting it, to turn off
 * snapshot support, report controller B first or drop an image record, and then repeat a command.
 */
package com.lib.raidcmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class SnapshotTest
{
    StandIn agent;

    @After
    public void stop() throws Exception
    {
        if ( agent != null )
            agent.stop();
    }

    @Test
    public void deletesAnEmptyContainerAfterAPreview() throws Exception
    {
        agent = new StandIn();
        // Declining the preview of container 521 with "n" aborts with 17 and leaves the log empty;
        // answering "y" then deletes it.
        assertEquals( "", agent.expect( 17, "521  sc", "n\n", "delete", "bartsc", "521" ) );
        assertEquals( "1A del sas 521\n", agent.expect( 0, "Are you sure to delete specified SC ?", "y\n", "delete", "bartsc", "521" ) );
    }

    @Test
    public void refusesContainersHoldingSetsOrUnknown() throws Exception
    {
        agent = new StandIn();
        agent.expect( 1, "still holds a snapshot set", "", "delete", "bartsc", "520", "-y" );
        // Ids are matched regardless of case and echoed in lower case, so "5FF" is reported as
        // '5ff'.
        assertEquals( "", agent.expect( 11, "No such snapshot container '5ff'", "", "delete", "bartsc", "5FF", "-y" ) );
    }

    @Test
    public void shortFormsNeedSnapshotSupport() throws Exception
    {
        // With the level set to 0, the short names bartsc and bartss are unknown (2), but the full
        // name bartsnapshot-container still deletes container 521.
        agent = new StandIn( d -> d.replace( "level=2", "level=0" ) );
        agent.expect( 2, "2 Unknown parameter", "", "delete", "bartsc", "521", "-y" );
        assertEquals( "", agent.expect( 2, "2 Unknown parameter", "", "delete", "bartss", "611", "-y" ) );
        assertEquals( "1A del sas 521\n", agent.expect( 0, "0 Successful", "", "delete", "bartsnapshot-container", "521", "-y" ) );
    }

    @Test
    public void deletesASetWithItsImages() throws Exception
    {
        agent = new StandIn();
        // The set's image A22 is deleted before set 611 itself.
        assertEquals( "1A del bat A22\n1A del bas 611\n", agent.expect( 0, "0 Successful", "", "delete", "bartss", "611", "-y" ) );
    }

    @Test
    public void refusesSetsWithActivatedImagesOrUnknown() throws Exception
    {
        agent = new StandIn();
        agent.expect( 1, "still holds activated snapshot images", "", "delete", "bartss", "610", "-y" );
        assertEquals( "", agent.expect( 11, "No such snapshot set '6ff'", "", "delete", "bartss", "6FF", "-y" ) );
    }

    @Test
    public void removesTheNamedPoliciesThenAllAfterAsking() throws Exception
    {
        agent = new StandIn();
        // Policy ids take a 0x prefix. Naming a policy removes just that one, while leaving
        // policyid out prompts and then removes every policy of the set, here 900 and 901.
        assertEquals( "1A del policy 900\n", agent.expect( 0, "0 Successful", "", "delete", "bartss", "policy", "0x610", "policyid=0x900", "-y" ) );
        assertEquals( "1A del policy 900\n1A del policy 901\n",
            agent.expect( 0, "Are you sure to delete specified SS Policy ?", "y\n", "delete", "bartss", "policy", "0x610" ) );
    }

    @Test
    public void refusesUnknownSetsPoliciesAndControllersWithoutScheduling() throws Exception
    {
        agent = new StandIn( StandIn.B_FIRST );
        // With controller B reported first, the command answers 14 and changes nothing, even with
        // a password given.
        assertEquals( "", agent.expect( 14, "14 Not supported", "", "-pw", "secret", "delete", "bartsnapshot-set", "policy", "-y" ) );
        agent.stop();
        agent = new StandIn();
        // Without a set id the command is incomplete (3). Here the unknown id is echoed as typed,
        // "0x6FF".
        assertEquals( 0, agent.run( "delete bartss policy -y\ndelete bartss policy 0x6FF -y\n" ) );
        assertTrue( agent.out, agent.out.matches( "(?s)3 Incomplete command.*11 Not found\nNo such snapshot set '0x6FF'\\s*" ) );
        // One unknown id in the policyid list fails the whole command, so policy 900 is not
        // deleted either.
        assertEquals( "", agent.expect( 11, "No such policy '9ff'", "", "delete", "bartss", "policy", "0x610", "policyid=0x900,0x9FF", "-y" ) );
    }

    @Test
    public void deletesASnapshotImage() throws Exception
    {
        agent = new StandIn();
        assertEquals( "", agent.expect( 11, "No such snapshot image 'aff'", "", "delete", "bart", "AFF", "-y" ) );
        assertEquals( "1A del bat A21\n", agent.expect( 0, "0 Successful", "", "delete", "bart", "A21", "-y" ) );
    }

    @Test
    public void deletesAVirtualSnapshotImageAfterAPreview() throws Exception
    {
        agent = new StandIn();
        // The preview row shows image A3 with set 602 in its Active state before "y" confirms the
        // deletion.
        assertEquals( "1A del bat A3\n", agent.expect( 0, "A3  602  Active", "y\n", "delete", "si", "A3" ) );
    }

    @Test
    public void refusesMappedRollingBackOrUnknownImages() throws Exception
    {
        agent = new StandIn();
        agent.expect( 15, "mapped to host: 'A9'", "", "delete", "si", "A9", "-y" );
        agent.expect( 15, "Rollback operation is in-progress", "", "delete", "si", "A10", "-y" );
        assertEquals( "", agent.expect( 11, "No such snapshot image", "", "delete", "si", "AFF", "-y" ) );
    }

    @Test
    public void deletesAVirtualVolumeInItsOrder() throws Exception
    {
        agent = new StandIn();
        // The volume is first unmapped from host 0, then the images, sets, volume set and
        // container tied to it are removed. Its own image A2 and set 601 go last, and the string
        // fixes that whole order.
        assertEquals( "1A put me id=1 vol=A2 host=0\n1A del bat A3\n1A del bat A4\n1A del bat A41\n1A del bas 602\n1A del bas 630\n1A del sms 700\n"
            + "1A del sas 510\n1A del bat A5\n1A del bas 603\n1A del bat A2\n1A del bas 601\n",
            agent.expect( 0, "0 Successful", "", "delete", "vv", "A2", "-y" ) );
    }

    @Test
    public void refusesVolumesMappedRollingBackPairedOrUnknown() throws Exception
    {
        agent = new StandIn();
        agent.expect( 15, "Virtual volume is mapped!", "", "delete", "vv", "A1", "-y" );
        agent.expect( 15, "Virtual volume is doing rolll back!", "", "delete", "vv", "A6", "-y" );
        agent.expect( 15, "Virtual volume is the source of a Pair!", "", "delete", "vv", "A7", "-y" );
        agent.expect( 15, "Virtual volume has SI!", "", "delete", "vv", "A8", "-y" );
        assertEquals( "", agent.expect( 11, "Virtual volume not exist:'aff'", "", "delete", "vv", "AFF", "-y" ) );
    }

    @Test
    public void deletesAPoolWithItsSetsThenItsDrives() throws Exception
    {
        // Expected twice: with the data as shipped, and with VVForCreateSAS naming an unknown
        // volume, so that setting leaves a pool deletion's changes the same. Drives are removed on
        // both controllers: 105 on 1A and, after unmapping, 300 on 2B.
        String changes = "1A del sms 720\n1A put me id=2 vol=A31 host=0\n1A del bas 620\n1A del sas 530\n1A del bat A31\n"
            + "1A del bat A32\n1A del bas 621\n1A del sas 501\n2B put me id=2 ld=300 host=0\n1A del ld 105\n2B del ld 300\n";
        agent = new StandIn();
        assertEquals( changes, agent.expect( 0, "0 Successful", "", "delete", "pool", "#1", "-y" ) );
        agent.stop();
        agent = new StandIn( d -> d.replace( "VVForCreateSAS=A8", "VVForCreateSAS=AFF" ) );
        assertEquals( changes, agent.expect( 0, "0 Successful", "", "delete", "pool", "#1", "-y" ) );
    }

    @Test
    public void asksAgainAndKeepsDrivesOutsideTheSessionPool() throws Exception
    {
        agent = new StandIn();
        // All commands run in one process. The session of 2B is removed first, and deleting pool
        // 501 then asks twice, with both prompts answered "y".
        String changes = agent.expect( 0, "are you sure to delete the Pool? (y or n)\n0 Successful", "delete session 2B -y\ndelete pool 501\ny\ny\nexit\n" );
        assertTrue( agent.out, agent.out.contains( "501  53687091200  2     2" ) );
        // With 2B's session gone, only 1A's container 501 and drive 105 are removed, and nothing
        // is sent to 2B.
        assertTrue( changes, changes.endsWith( "1A del sas 501\n1A del ld 105\n" ) && !changes.contains( "2B" ) );
    }

    @Test
    public void refusesPoolsInUse() throws Exception
    {
        agent = new StandIn();
        agent.expect( 15, "Pool contatins Virtual Volume(s)", "", "delete", "pool", "500", "-y" );
        agent.expect( 15, "Pool contatins Vollume Pair(s)", "", "delete", "pool", "502", "-y" );
        agent.expect( 15, "Pool contatins Snapshot Image(s)", "", "delete", "pool", "503", "-y" );
        // Only the last refusal checks for an empty log; since the log is cumulative, that covers
        // the three before it too.
        assertEquals( "", agent.expect( 15, "busy or operation in progress", "", "delete", "pool", "504", "-y" ) );
    }

    @Test
    public void deletesAVolumeSetAfterAPreview() throws Exception
    {
        agent = new StandIn();
        // An unknown volume set yields 5, not the 11 used for other unknown ids.
        assertEquals( "", agent.expect( 5, "No such volume set", "", "delete", "vs", "7FF", "-y" ) );
        assertEquals( "1A del sms 720\n", agent.expect( 0, "720          501", "y\n", "delete", "vs", "720" ) );
    }

    @Test
    public void deletesAPairHereAndOnTheTargetThenWaits() throws Exception
    {
        agent = new StandIn();
        // Timed because the pair deletion must take at least five seconds, and under two minutes,
        // before raidcmd returns.
        long start = System.currentTimeMillis();
        String changes = agent.expect( 0, "0 Successful", "", "delete", "replica", "#0", "-y" );
        long waited = System.currentTimeMillis() - start;
        // The pair is removed on 1A and 2B, then its two volume sets 701 and 702, and finally
        // target volume B2 is unmapped on 2B.
        assertEquals( "1A del smp 800\n2B del smp 800\n1A del sms 701\n1A del sms 702\n2B put me id=1 vol=B2 host=0\n", changes );
        assertTrue( "" + waited, waited >= 5000 && waited < 120000 );
        agent.stop();
        // With image B2's record turned into a comment line, there is nothing to unmap, so the
        // change list ends after the volume sets.
        agent = new StandIn( d -> d.replace( "2B bat id=B2 ", "# " ) );
        assertEquals( "1A del smp 800\n2B del smp 800\n1A del sms 701\n1A del sms 702\n",
            agent.expect( 0, "0 Successful", "", "delete", "replica", "800", "-y", "-wake" ) );
    }

    @Test
    public void refusesUnknownOrDeclinedPairs() throws Exception
    {
        agent = new StandIn();
        agent.expect( 11, "No such Volume Pair: '8FF'", "", "delete", "replica", "8FF", "-wake" );
        // Declining the preview of pair 800 aborts with 17 and changes nothing.
        assertEquals( "", agent.expect( 17, "800  701         702", "n\n", "delete", "replica", "800", "-wake" ) );
    }
}
