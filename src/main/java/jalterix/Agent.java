package jalterix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A connection to the agent, which serves the controllers of this host. It speaks one line a
 * request ("LIST 1A ld"); the agent answers with record lines of "key=value" fields, values
 * URL-encoded, and a last line "OK", "OK reset" (the change takes effect after a reset) or
 * "ERR status".
 */
public class Agent {
    /** The requests, numbered from 1 as EIException.opcode. */
    static final List<String> VERBS = Arrays.asList("", "LOGIN", "LOGOUT", "DEVICES", "LIST", "PUT", "DEL", "LOCK", "UNLOCK", "RESET", "PAUSE");

    /** The controllers found by getAllComm. */
    public ArrayList devices = new ArrayList();
    public String ip;
    public boolean useSSL;
    int port;
    /** Uid of the device this connection was opened for, 0 for the agent's own. */
    public int device;
    /** Whether the last change answered needs a reset to take effect. */
    boolean reset;
    Socket m_socket;
    BufferedReader m_in;
    PrintWriter m_out;

    public Agent(String ip, int port, byte b, boolean useSSL, boolean x, boolean y) throws IOException {
        this.ip = ip;
        this.port = port;
        this.useSSL = useSSL;
        m_socket = new Socket(ip, port);
        m_in = new BufferedReader(new InputStreamReader(m_socket.getInputStream(), "UTF-8"));
        // Autoflush sends each request as soon as println writes it.
        m_out = new PrintWriter(m_socket.getOutputStream(), true);
    }

    public void login() throws AgentException, EIException {
        request("LOGIN");
    }

    public void logout() throws AgentException, EIException {
        request("LOGOUT");
    }

    public void close() throws IOException {
        m_socket.close();
    }

    /** Opens a Device for each controller the agent reports. */
    public void getAllComm() throws Exception {
        devices.clear();
        for (HashMap<String, String> r : request("DEVICES")) {
            // The agent gives id and devid in hex.
            int uid = Integer.parseInt(r.get("id"), 16);
            devices.add(new Device(ip, port, uid, Integer.parseInt(r.get("devid"), 16), (byte) 4, useSSL, false, false));
        }
    }

    /** Pauses the host's SCSI scanning for that many seconds; 0 resumes it. */
    public void pauseScanScsi(int seconds) throws AgentException, EIException {
        request("PAUSE " + seconds);
    }

    public ArrayList<HashMap<String, String>> request(String line) throws AgentException, EIException {
        return request(line, new HashMap<String, String>());
    }

    /** Sends one request, with those fields after its words, and returns the records it answers. */
    public synchronized ArrayList<HashMap<String, String>> request(String line, HashMap<String, String> fields) throws AgentException, EIException {
        ArrayList<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
        try {
            m_out.println(line + encode(fields));
            String answer;
            while ((answer = m_in.readLine()) != null) {
                if (answer.startsWith("OK")) {
                    // Any line starting with "OK" ends the answer. The reset flag is set again on
                    // every successful answer.
                    reset = answer.equals("OK reset");
                    return records;
                }
                if (answer.startsWith("ERR"))
                    throw new EIException(VERBS.indexOf(line.split(" ")[0]), Integer.parseInt(answer.substring(4)));
                records.add(decode(answer));
            }
        } catch (IOException e) {
            throw new AgentException(e.toString());
        }
        // Reached when the stream ends before an OK or ERR line.
        throw new AgentException("the agent closed the connection");
    }

    /** "k=v k=v" to a field map. */
    static HashMap<String, String> decode(String line) throws UnsupportedEncodingException {
        HashMap<String, String> f = new HashMap<String, String>();
        for (String kv : line.split(" ")) {
            int eq = kv.indexOf('=');
            // Tokens with no name or no '=' are dropped. Only the first '=' splits, and encoded
            // values hold no spaces, so splitting on spaces is sound.
            if (eq > 0)
                f.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return f;
    }

    /** A field map to "k=v k=v". */
    static String encode(HashMap<String, String> f) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : f.entrySet())
            sb.append(' ').append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        return sb.toString();
    }
}
