package com.lib.raidcmd.cmdhandlers.misc;

import com.lib.raidcmd.RaidCmd;

import java.util.ArrayList;

/**
 * The result of a command as printed: a line with the return code and its text, then the
 * message if any; or, for a listing, a table of its rows under its header.
 */
public class StdOutput
{
    RaidCmd m_raidcmd;
    int     m_code;
    String  m_msg = "";
    String[] m_header;
    ArrayList m_rows;

    public StdOutput( RaidCmd raidcmd )
    {
        m_raidcmd = raidcmd;
    }

    /**
     * s and i are the result's title and format, unused; header and rows, each row a String[],
     * make a table, null for none.
     */
    public void setValues( String s, int i, int code, String msg, String[] header, ArrayList rows )
    {
        m_code = code;
        m_msg = msg;
        m_header = header;
        m_rows = rows;
    }

    public int getRetCode()
    {
        return m_code;
    }

    public String getOutput()
    {
        if ( m_header == null )
            return m_code + " " + m_raidcmd.getProperty( "code_" + m_code ) + ( m_msg.length() > 0 ? "\n" + m_msg : "" );

        // A copy, so putting the header first does not change the caller's rows.
        ArrayList<String[]> lines = new ArrayList<String[]>( m_rows );
        lines.add( 0, m_header );
        int[] width = new int[m_header.length];
        for ( String[] line : lines )
            for ( int c = 0; c < line.length; c++ )
                width[c] = Math.max( width[c], line[c].length() );
        String table = "";
        for ( String[] line : lines )
        {
            String text = "";
            for ( int c = 0; c < line.length; c++ )
                text += String.format( "%-" + ( width[c] + 2 ) + "s", line[c] );
            table += ( table.length() > 0 ? "\n" : "" ) + text.trim();
        }
        return table;
    }
}
