package com.lib.raidcmd;

import com.lib.raidcmd.cmdhandlers.RAIDlib.RaidToolLib;
import com.lib.raidcmd.cmdhandlers.history.GLOBALCOMMANDHISTORY;
import com.lib.raidcmd.cmdhandlers.misc.StdOutput;

import jalterix.Agent;
import jalterix.Device;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Properties;

/**
 * raidcmd manages the disk-array controllers of this host through the local agent.
 *
 * raidcmd [-pw password] [command]: runs that command and exits with its return code; with no
 * command, it reads commands from standard input, one a line, until "exit" or the end of it. The
 * first word of a command names its handler, the class com.lib.raidcmd.cmdhandlers.agent.WORD.
 */
public class RaidCmd
{
    /** A token of a command line: a word, or a string in quotes. */
    public static String CmdPattern = "\"[^\"]*\"|\\S+";

    /** The current controller; null when no agent answers. */
    public Device    m_device;
    /** The password that locks the controllers (-pw). */
    public String    m_strPasswd = "";
    public StdOutput stdOP = new StdOutput( this );
    BufferedReader   m_in = new BufferedReader( new InputStreamReader( System.in ) );
    Properties       m_messages = new Properties();

    public static void main( String[] args ) throws Exception
    {
        RaidCmd raidcmd = new RaidCmd();
        int first = 0;
        // -pw counts only as the first argument and only with a value after it. Otherwise every
        // argument belongs to the command.
        if ( args.length > 1 && args[0].equals( "-pw" ) )
        {
            raidcmd.m_strPasswd = args[1];
            first = 2;
        }
        // With no agent, connect returns quietly and m_device stays null, so handlers that need a
        // controller see null.
        raidcmd.connect();

        // A command given on the command line sets the exit status, and System.exit means standard
        // input is never read.
        if ( first < args.length )
            System.exit( raidcmd.run( String.join( " ", Arrays.copyOfRange( args, first, args.length ) ) ) );

        String line;
        // "exit" in any case ends the loop. Blank lines are skipped and so are not recorded in the
        // history. Return codes are ignored here, so the exit status is always 0.
        while ( ( line = raidcmd.readLine() ) != null && !line.trim().equalsIgnoreCase( "exit" ) )
        {
            if ( line.trim().length() > 0 )
                raidcmd.run( line.trim() );
        }
        System.exit( 0 );
    }

    public RaidCmd() throws IOException
    {
        // If the resource is missing, getResourceAsStream returns null and the load fails, so the
        // program cannot start without it.
        m_messages.load( RaidCmd.class.getResourceAsStream( "/raidcmd.properties" ) );
        // The static helpers print and reach the current controller through this instance.
        RaidToolLib.setRaidCmd( this );
    }

    /**
     * Opens every controller that the agent (127.0.0.1, port 58632, else 58630) reports, as a
     * session of the device pool; the first becomes the current one.
     */
    void connect() throws Exception
    {
        Agent agent;
        try
        {
            // Port 58632 is tried before 58630. Each controller then gets a session in the pool,
            // with the -pw password ("" when none) kept by uid.
            agent = new Agent( "127.0.0.1", 58632, (byte) 4, false, false, false );
        }
        catch ( IOException e )
        {
            try
            {
                agent = new Agent( "127.0.0.1", 58630, (byte) 4, false, false, false );
            }
            catch ( IOException e2 )
            {
                return;
            }
        }
        agent.login();
        agent.getAllComm();
        for ( Object o : agent.devices )
        {
            RaidToolLib.getDevicePool().add( o );
            RaidToolLib.setPwd( ( (Device) o ).uid, m_strPasswd );
        }
        if ( agent.devices.size() > 0 )
            m_device = (Device) agent.devices.get( 0 );
    }

    /**
     * Runs a command typed by the user, and adds it to the command history. Each controller's
     * objects are read again first, so that the command sees them as the one before left them.
     */
    int run( String cmd ) throws Exception
    {
        // The line is recorded before it runs, so unknown and failing commands are recorded too.
        // Only run records; executeCommand does not.
        new GLOBALCOMMANDHISTORY().execute( this, cmd );
        // Every session is read again, not only the current one, because helpers such as
        // isMediaExtentDeviceInSession look across sessions.
        for ( Object o : RaidToolLib.getDevicePool() )
        {
            Device device = (Device) o;
            device.initAllChannels();
            device.initAllHostLuns();
            device.initAllLogicalDrives();
            device.initAllLogicalVolumes();
            device.initAllSASAndBASAndBAT();
            device.initAllSMSAndSMP();
            device.initAllMediaExtentId();
            device.initRemoteMediaExtents();
            device.updateAliasGroupSet();
        }
        return executeCommand( cmd );
    }

    /** Runs a command; returns its return code. */
    public int executeCommand( String cmd )
    {
        // The split is at the first space only. The handler name is matched in any case, and the
        // rest is passed as typed, extra spaces included.
        String[] words = cmd.trim().split( " ", 2 );
        ICommand handler;
        try
        {
            // Only the lookup is guarded. Any class that fails to load, instantiate or cast gives
            // code 2, while an exception thrown by execute propagates.
            handler = (ICommand) Class.forName( "com.lib.raidcmd.cmdhandlers.agent." + words[0].toUpperCase() ).newInstance();
        }
        catch ( Exception e )
        {
            return RaidToolLib.unknownParamter( this );
        }
        return handler.execute( this, words.length > 1 ? words[1] : "" );
    }

    public String getProperty( String key )
    {
        // A missing key returns the key itself.
        return m_messages.getProperty( key, key );
    }

    public static boolean isValidIp( String ip )
    {
        if ( ip == null || !ip.matches( "\\d{1,3}(\\.\\d{1,3}){3}" ) )
            return false;
        for ( String part : ip.split( "\\." ) )
        {
            if ( Integer.parseInt( part ) > 255 )
                return false;
        }
        return true;
    }

    public void println( String s )
    {
        System.out.println( s );
    }

    /** A line of standard input, null at its end. */
    public String readLine()
    {
        try
        {
            // A read error is treated like the end of input.
            return m_in.readLine();
        }
        catch ( IOException e )
        {
            return null;
        }
    }

    /** Whether the current controller has snapshots, which the short keywords bartsc and bartss name. */
    public boolean supportSnapshot()
    {
        return m_device != null && m_device.getSnapshotProductLevel() > 0;
    }
}
