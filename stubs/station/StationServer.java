package station;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the radio stations: a small SHOUTcast-v1-style HTTP server on localhost.
 * GET /radioN is radio N's endless live stream (silent MPEG-1 Layer III, 128 kbps, 44.1 kHz), counted
 * as a listener while its connection is open; GET /7.html is the SHOUTcast v1 status line
 * (current,status,peak,max,unique,bitrate,song title) computed from those connections; GET /radioN.mp3
 * is a downloadable silent file; GET /radioN.pls (odd N) is a playlist pointing back at this server.
 * Run alone with: java station.StationServer [port] (default 8000).
 */
public final class StationServer {
    /** What GET /7.html answers: the status line, 404 (status page off), or a web page that is no status line. */
    public enum StatusPage { STATUS_LINE, OFF, WEB_PAGE }

    static final int BITRATE = 128;
    static final int MAX_LISTENERS = 32;
    /** One frame: header FF FB 90 00 (MPEG-1 Layer III, 128 kbps, 44.1 kHz, no padding) and silence. */
    static final byte[] FRAME = new byte[144 * BITRATE * 1000 / 44100];
    static final long FRAME_MICROS = 1152L * 1000000 / 44100;
    static final int FILE_FRAMES = 192; // five seconds
    static final long TRACK_MILLIS = 180000; // a "song" on a live stream lasts three minutes

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
    }

    private static final Pattern PATH = Pattern.compile("/radio(\\d+)(\\.mp3|\\.pls)?");
    private static final String PORT_PROPERTY = "station.StationServer.port.";
    private static final String PAGE_PROPERTY = "station.StationServer.statusPage";
    private static StationServer server;

    private final ServerSocket socket;
    private final long started = System.currentTimeMillis();
    private final List<Socket> listeners = new ArrayList<>();
    private int peak;
    private int lastRadio = -1;

    private StationServer(ServerSocket socket) {
        this.socket = socket;
    }

    /** Starts the station on localhost:port; does nothing when it already runs there. */
    public static synchronized void start(int port) throws IOException {
        if (server != null && server.socket.getLocalPort() == port)
            return;
        stop();
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        try {
            socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        } catch (BindException e) {
            socket.close();
            // Robolectric loads this class once per sandbox: a copy from another sandbox may run it.
            if (Boolean.getBoolean(PORT_PROPERTY + port))
                return;
            throw e;
        }
        System.setProperty(PORT_PROPERTY + port, "true");
        server = new StationServer(socket);
        Thread accept = new Thread(server::acceptLoop, "station:" + port);
        accept.setDaemon(true);
        accept.start();
    }

    public static synchronized void stop() {
        if (server == null)
            return;
        System.clearProperty(PORT_PROPERTY + server.socket.getLocalPort());
        try {
            server.socket.close();
        } catch (IOException ignored) {
        }
        synchronized (server) {
            for (Socket s : server.listeners)
                close(s);
        }
        server = null;
    }

    /**
     * Tells the station what its /7.html answers (STATUS_LINE unless told). Kept in a system property, so a
     * station started from another Robolectric sandbox hears it too.
     */
    public static void setStatusPage(StatusPage page) {
        System.setProperty(PAGE_PROPERTY, page.name());
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        start(port);
        System.out.println("Station stand-in on http://localhost:" + port + "/ (Ctrl-C to stop)");
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Thread t = new Thread(() -> serve(client), "station-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = new BufferedInputStream(client.getInputStream());
            String[] request = readLine(in).split(" ");
            String host = null;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                if (line.regionMatches(true, 0, "Host:", 0, 5))
                    host = line.substring(5).trim();
            }
            if (host == null)
                host = "localhost:" + socket.getLocalPort();
            OutputStream out = client.getOutputStream();
            String path = request.length > 1 ? request[1] : "";
            int query = path.indexOf('?');
            if (query >= 0)
                path = path.substring(0, query);
            Matcher m = PATH.matcher(path);
            if (!"GET".equals(request[0])) {
                send(out, "404 Not Found", "text/plain", "Not Found");
            } else if (path.equals("/7.html")) {
                sendStatusPage(out);
            } else if (m.matches() && m.group(2) == null) {
                stream(client, out, Integer.parseInt(m.group(1)));
            } else if (m.matches() && m.group(2).equals(".mp3")) {
                byte[] file = new byte[FRAME.length * FILE_FRAMES];
                for (int i = 0; i < FILE_FRAMES; i++)
                    System.arraycopy(FRAME, 0, file, i * FRAME.length, FRAME.length);
                send(out, "200 OK", "audio/mpeg", file);
            } else if (m.matches() && Integer.parseInt(m.group(1)) % 2 == 1) {
                int n = Integer.parseInt(m.group(1));
                String base = "http://" + host + "/radio" + n;
                send(out, "200 OK", "audio/x-scpls", "[playlist]\n"
                        + "File1=" + base + "\nTitle1=Radio " + n + " live\n"
                        + "File2=" + base + ".mp3\nTitle2=Radio " + n + " sample\n"
                        + "NumberOfEntries=2\nVersion=2\n");
            } else {
                send(out, "404 Not Found", "text/plain", "Not Found");
            }
        } catch (IOException | RuntimeException e) {
            // client went away or sent garbage
        } finally {
            close(client);
        }
    }

    private void sendStatusPage(OutputStream out) throws IOException {
        StatusPage page = StatusPage.valueOf(System.getProperty(PAGE_PROPERTY, StatusPage.STATUS_LINE.name()));
        if (page == StatusPage.OFF) {
            send(out, "404 Not Found", "text/plain", "Not Found");
            return;
        }
        String body;
        synchronized (this) {
            Set<InetAddress> unique = new HashSet<>();
            for (Socket s : listeners)
                unique.add(s.getInetAddress());
            if (page == StatusPage.WEB_PAGE)
                body = "<html><body><h1>Radio station</h1><p>" + listeners.size() + " listeners</p></body></html>";
            else
                body = "<html><body>" + listeners.size() + ",1," + peak + "," + MAX_LISTENERS + ","
                        + unique.size() + "," + BITRATE + "," + songTitle() + "</body></html>";
        }
        send(out, "200 OK", "text/html", body);
    }

    /** What the most recently opened stream plays now; empty before any stream was opened. */
    private String songTitle() {
        if (lastRadio < 0)
            return "";
        long track = (System.currentTimeMillis() - started) / TRACK_MILLIS + 1;
        return "Radio " + lastRadio + " - Silence, part " + track;
    }

    private void stream(Socket client, OutputStream out, int radio) throws IOException {
        synchronized (this) {
            if (listeners.size() >= MAX_LISTENERS) {
                send(out, "503 Service Unavailable", "text/plain", "Server Full");
                return;
            }
            listeners.add(client);
            peak = Math.max(peak, listeners.size());
            lastRadio = radio;
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: Radio " + radio
                    + "\r\nicy-br: " + BITRATE + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            long next = System.nanoTime();
            while (true) {
                out.write(FRAME);
                out.flush();
                next += FRAME_MICROS * 1000;
                long wait = (next - System.nanoTime()) / 1000000;
                if (wait > 0)
                    Thread.sleep(wait);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                listeners.remove(client);
            }
        }
    }

    private static void send(OutputStream out, String status, String type, String body) throws IOException {
        send(out, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0)
                throw new IOException("connection closed");
            if (c != '\r')
                line.append((char) c);
        }
        return line.toString();
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }
}
