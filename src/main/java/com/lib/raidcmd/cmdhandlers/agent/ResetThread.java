package com.lib.raidcmd.cmdhandlers.agent;

import com.lib.raidcmd.RaidCmd;

/**
 * Resets the current controller, then lets the command that started it return.
 */
class ResetThread extends Thread
{
    volatile boolean canBeReturn = false;
    RaidCmd          m_raidcmd;

    ResetThread( RaidCmd raidcmd )
    {
        m_raidcmd = raidcmd;
    }

    void Tstart()
    {
        start();
    }

    @Override
    public void run()
    {
        try
        {
            // A reset failure is ignored. canBeReturn is set either way, and volatile makes it
            // visible to the waiting thread.
            m_raidcmd.m_device.resetController();
        }
        catch ( Exception e )
        {
        }
        canBeReturn = true;
    }
}
