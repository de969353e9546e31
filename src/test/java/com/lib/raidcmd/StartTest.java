package com.lib.raidcmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    @Test
    public void deletesALogicalDriveFromTheCommandLine() throws Exception
    {
        agent = new StandIn();
        assertEquals( 0, agent.run( "", "delete", "ld", "0", "-y" ) );
        assertTrue( agent.changes(), agent.changes().contains( "1A del ld 100" ) );
    }
}
