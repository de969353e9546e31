package com.lib.raidcmd.cmdhandlers.history;

import com.lib.raidcmd.ICommand;
import com.lib.raidcmd.RaidCmd;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The history of the commands run, one a line in ./dat/history; "REMOVEALL" empties it, anything
 * else is a command to append.
 */
public class GLOBALCOMMANDHISTORY implements ICommand
{
    public GLOBALCOMMANDHISTORY()
    {
    }

    @Override
    public int execute( RaidCmd raidcmd, String params )
    {
        try
        {
            new File( "./dat" ).mkdirs();
            // Any text other than exactly "REMOVEALL" is appended. Since run records whole lines,
            // typing REMOVEALL alone empties the file. The path is relative to the working
            // directory.
            FileWriter history = new FileWriter( "./dat/history", !params.equals( "REMOVEALL" ) );
            if ( !params.equals( "REMOVEALL" ) )
                history.write( params + "\n" );
            history.close();
            return 0;
        }
        catch ( IOException e )
        {
            return 1;
        }
    }
}
