package com.lib.raidcmd.cmdhandlers.misc;

import com.lib.raidcmd.RaidCmd;

/**
 * A yes or no question, answered on the program's standard input.
 */
public class PromptMessage
{
    RaidCmd m_raidcmd;
    String  m_question;

    public PromptMessage( RaidCmd raidcmd, String question )
    {
        m_raidcmd = raidcmd;
        m_question = question;
    }

    /** Asks until the answer is yes or no; the end of the input counts as no. */
    public boolean DoAsk( String yes, String no )
    {
        // The question is asked again after any other answer. Answers are trimmed and compared in
        // any case; when yes equals no, no wins because it is checked first.
        while ( true )
        {
            m_raidcmd.println( m_question );
            String answer = m_raidcmd.readLine();
            if ( answer == null || answer.trim().equalsIgnoreCase( no ) )
                return false;
            if ( answer.trim().equalsIgnoreCase( yes ) )
                return true;
        }
    }
}
