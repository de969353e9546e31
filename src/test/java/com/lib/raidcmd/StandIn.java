package com.lib.raidcmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

import javax.tools.ToolProvider;

/**
 * The agent stand-in of stubs/, started on port 58632 with a fresh copy of its data, and raidcmd
 * run as its program against it, in a working folder of its own with stubs/ on its PATH.
 */
public class StandIn
{
    /** Moves controller A's record last, so that the agent reports B first. */
    public static final UnaryOperator<String> B_FIRST = data -> {
        // Cuts the line beginning "1A dev ", newline included, and moves it to the end. The search
        // includes the preceding newline, so that line must not be the first.
        String a = data.substring( data.indexOf( "\n1A dev " ) + 1, data.indexOf( "\n", data.indexOf( "\n1A dev " ) + 1 ) + 1 );
        return data.replace( a, "" ) + a;
    };

    static final String JAVA = System.getProperty( "java.home" ) + "/bin/java";
    /**
     * Set only when compilation succeeds; a failure makes the next StandIn try again.
     */
    static boolean s_compiled;

    public final Path dir;
    final Process     m_agent;
    /** The output of the last run. */
    public String     out;

    public StandIn() throws Exception
    {
        this( data -> data );
    }

    /** Starts the stand-in on its data as the edit changes it. */
    public StandIn( UnaryOperator<String> edit ) throws Exception
    {
        if ( !s_compiled )
            s_compiled = ToolProvider.getSystemJavaCompiler().run( null, null, null, "-d", "target/stand-in", "stubs/AgentStandIn.java" ) == 0;
        dir = Files.createTempDirectory( "raidcmd" );
        Path data = dir.resolve( "agent.dat" );
        // Each instance writes its own edited copy; stubs/agent.dat is only read.
        Files.write( data, edit.apply( new String( Files.readAllBytes( new File( "stubs/agent.dat" ).toPath() ), StandardCharsets.UTF_8 ) ).getBytes( StandardCharsets.UTF_8 ) );
        m_agent = new ProcessBuilder( JAVA, "-cp", "target/stand-in", "AgentStandIn", data.toString() ).redirectErrorStream( true ).redirectOutput( dir.resolve( "agent.log" ).toFile() ).start();
        // Polls every 50 ms for "listening". If the agent exits first, its log becomes the
        // exception message.
        while ( !changes().contains( "listening" ) )
        {
            if ( !m_agent.isAlive() )
                throw new IllegalStateException( changes() );
            Thread.sleep( 50 );
        }
    }

    /** What the stand-in has printed: a line for each change it applied. */
    public String changes() throws Exception
    {
        return new String( Files.readAllBytes( dir.resolve( "agent.log" ) ), StandardCharsets.UTF_8 );
    }

    /** Starts raidcmd with those arguments. */
    public Process start( String... args ) throws Exception
    {
        String[] command = new String[args.length + 4];
        command[0] = JAVA;
        command[1] = "-cp";
        // Absolute, because the process runs in dir.
        command[2] = new File( "target/classes" ).getAbsolutePath();
        command[3] = "com.lib.raidcmd.RaidCmd";
        System.arraycopy( args, 0, command, 4, args.length );
        ProcessBuilder pb = new ProcessBuilder( command ).directory( dir.toFile() ).redirectErrorStream( true );
        // stubs comes first, so its commands take precedence over those on the inherited PATH.
        pb.environment().put( "PATH", new File( "stubs" ).getAbsolutePath() + File.pathSeparator + System.getenv( "PATH" ) );
        return pb.start();
    }

    /** Runs raidcmd with those arguments and that standard input; returns its exit code. */
    public int run( String input, String... args ) throws Exception
    {
        Process raidcmd = start( args );
        raidcmd.getOutputStream().write( input.getBytes( StandardCharsets.UTF_8 ) );
        // Closing standard input ends an interactive run after the given lines, and an unanswered
        // prompt reads end of input.
        raidcmd.getOutputStream().close();
        // Output is read to the end before waitFor, so a full pipe cannot stall the process.
        out = new String( readAll( raidcmd ), StandardCharsets.UTF_8 );
        return raidcmd.waitFor();
    }

    /** Runs raidcmd, checks its exit code and that its output holds the text; returns the changes applied. */
    public String expect( int code, String text, String input, String... args ) throws Exception
    {
        int rc = run( input, args );
        assertEquals( out, code, rc );
        assertTrue( out, out.contains( text ) );
        // Drops the first log line ("listening"); the rest covers every change since start, not
        // just this run's.
        return changes().substring( changes().indexOf( '\n' ) + 1 );
    }

    /** All that a process prints. */
    public static byte[] readAll( Process p ) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for ( int n; ( n = p.getInputStream().read( buf ) ) > 0; )
            bytes.write( buf, 0, n );
        return bytes.toByteArray();
    }

    public void stop() throws Exception
    {
        m_agent.destroy();
        m_agent.waitFor();
    }
}
