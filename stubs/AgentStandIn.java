// STAND-IN: the agent, and the disk-array controllers behind it, that raidcmd's client library
// (jalterix) talks to. This is not the product's agent: a plain replacement that loads the
// controllers' objects from a data file, serves them on loopback and applies each create, change
// or delete at once, printing a line for each. It stores plain fields only; what a controller
// would work out from them (relations, states) raidcmd's own code works out.
//
// Run:  java stubs/AgentStandIn.java stubs/agent.dat [port]     (the port is 58632 by default)
//
// The data file holds one record a line, "<device uid> <kind> key=value ...", ids in hex, values
// URL-encoded; '#' starts a comment. A device's own record is its kind "dev" (its facts and pages).
// The protocol takes one request a line and answers record lines, then "OK", "OK reset" (the
// device's record says its changes take effect after a reset) or "ERR <status>":
//   LOGIN, LOGOUT, DEVICES, LIST <dev> <kind>, PUT <dev> <kind> key=value... (replaces the record
//   of that id, or creates one with a fresh id; answers it), DEL <dev> <kind> <id|*>,
//   LOCK <dev> password=<password> (refused with 13 when the device's password differs),
//   UNLOCK <dev>, RESET <dev>, PAUSE <seconds> (pauses the host's SCSI scanning).
// Status 2 answers a record that does not exist, 3 a request it does not know.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class AgentStandIn {
    /** The records, by device uid and kind, then by id; each record keeps its fields as given. */
    static final Map<String, TreeMap<Long, LinkedHashMap<String, String>>> records = new LinkedHashMap<>();
    static final ArrayList<String> devices = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Paths.get(args[0]))) {
            String[] w = line.trim().split(" ", 3);
            if (w.length < 2 || w[0].startsWith("#"))
                continue;
            put(uid(w[0]), w[1], fields(w.length > 2 ? w[2] : ""));
            if (w[1].equals("dev"))
                devices.add(uid(w[0]));
        }
        ServerSocket server = new ServerSocket(args.length > 1 ? Integer.parseInt(args[1]) : 58632, 50, InetAddress.getLoopbackAddress());
        System.out.println("agent stand-in listening on port " + server.getLocalPort());
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    static String uid(String hex) {
        return Long.toHexString(Long.parseLong(hex, 16)).toUpperCase();
    }

    static LinkedHashMap<String, String> fields(String text) {
        LinkedHashMap<String, String> f = new LinkedHashMap<>();
        for (String kv : text.split(" "))
            if (kv.indexOf('=') > 0)
                f.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        return f;
    }

    static String line(Map<String, String> f) {
        StringBuilder sb = new StringBuilder();
        f.forEach((k, v) -> sb.append(sb.length() > 0 ? " " : "").append(k).append('=').append(v));
        return sb.toString();
    }

    static TreeMap<Long, LinkedHashMap<String, String>> kind(String dev, String kind) {
        return records.computeIfAbsent(dev + " " + kind, k -> new TreeMap<>());
    }

    /** Stores a record under its id, or under a fresh one; returns the record stored. */
    static LinkedHashMap<String, String> put(String dev, String kind, LinkedHashMap<String, String> f) {
        TreeMap<Long, LinkedHashMap<String, String>> all = kind(dev, kind);
        long id = f.containsKey("id") ? Long.parseLong(f.get("id"), 16) : all.isEmpty() ? 1 : all.lastKey() + 1;
        LinkedHashMap<String, String> record = new LinkedHashMap<>();
        record.put("id", Long.toHexString(id).toUpperCase());
        f.forEach((k, v) -> record.putIfAbsent(k, v));
        all.put(id, record);
        return record;
    }

    static void serve(Socket client) {
        try (Socket c = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            PrintWriter out = new PrintWriter(c.getOutputStream(), true);
            String request;
            while ((request = in.readLine()) != null)
                synchronized (records) {
                    out.println(answer(request.split(" ", 4), out));
                }
        } catch (IOException e) {
        }
    }

    /** Carries out one request, writing its record lines; returns its last line. */
    static String answer(String[] w, PrintWriter out) throws IOException {
        String verb = w[0];
        if (verb.equals("LOGIN") || verb.equals("LOGOUT"))
            return "OK";
        if (verb.equals("DEVICES")) {
            for (String dev : devices)
                kind(dev, "dev").values().forEach(d -> out.println(line(d)));
            return "OK";
        }
        if (verb.equals("PAUSE")) {
            System.out.println("host scan paused for " + w[1] + " s");
            return "OK";
        }
        if (w.length < 2)
            return "ERR 3";
        String dev = uid(w[1]);
        Map<String, String> facts = kind(dev, "dev").isEmpty() ? new LinkedHashMap<>() : kind(dev, "dev").firstEntry().getValue();
        String ok = "1".equals(facts.get("reset")) ? "OK reset" : "OK";
        switch (verb) {
        case "LOCK":
            String password = URLDecoder.decode(fields(w.length > 2 ? w[2] : "").getOrDefault("password", ""), "UTF-8");
            return facts.getOrDefault("password", "").isEmpty() || facts.get("password").equals(password) ? "OK" : "ERR 13";
        case "UNLOCK":
            return "OK";
        case "RESET":
            System.out.println(dev + " reset");
            return "OK";
        case "LIST":
            kind(dev, w[2]).values().forEach(r -> out.println(line(r)));
            return "OK";
        case "PUT":
            String stored = line(put(dev, w[2], fields(w.length > 3 ? w[3] : "")));
            System.out.println(dev + " put " + w[2] + " " + stored);
            out.println(stored);
            return ok;
        case "DEL":
            TreeMap<Long, LinkedHashMap<String, String>> all = kind(dev, w[2]);
            if (w[3].equals("*"))
                all.clear();
            else if (all.remove(Long.parseLong(w[3], 16)) == null)
                return "ERR 2";
            System.out.println(dev + " del " + w[2] + " " + w[3]);
            return ok;
        default:
            return "ERR 3";
        }
    }
}
