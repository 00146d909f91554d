/*
 * Stand-in for the online server of game x (package game), which is not in the repo and can't be had.
 * A plain HTTP server (JDK only) that answers the POSTs GameEngine sends to Glu-NetworkDownload-URL, in
 * the format GameEngine parses: login (handshake, 84), song list (requestRanking, 82), score upload with
 * the ranking in reply (saveGame, 83) and the song download in chunks (submitScore, 81). It keeps the
 * scores it is sent in memory and ranks them, and serves the charts and audio that
 * tools/resources/game_x.py writes under src/main/resources/x/. It checks no checksum.
 *
 * Start: java stubs/GameServer.java <port>   (from the repo root; app.jad points at port 8080)
 * In a test: stubs.GameServer.start(port) ... stubs.GameServer.stop()
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GameServer implements HttpHandler {
    static final byte DOWNLOAD = 81, SONG_LIST = 82, UPLOAD = 83, LOGIN = 84, ERROR = -4;
    static final String DIR = "src/main/resources/x/";
    // The songs tools/resources/game_x.py makes: id, title, artist, and the files of chart, MIDI and WAV. The
    // list is three sets of five (trackId % 10 is the set; checkAchievement reads entries2[0..14]); songs 4 to
    // 15 reuse the files of song 3, which only the server offers.
    static final List<String[]> SONGS = new ArrayList<String[]>();
    static {
        SONGS.add(new String[] {"1", "First Song", "The Placeholders", "510", "500", "502"});
        SONGS.add(new String[] {"2", "Second Song", "The Placeholders", "511", "501", "502"});
        SONGS.add(new String[] {"3", "Download Song", "The Stand-ins", "512", "503", "502"});
        for (int id = 4; id <= 15; id++) {
            SONGS.add(new String[] {"" + id, "Song " + id, "The Stand-ins", "512", "503", "502"});
        }
    }

    private static HttpServer server;
    // Guards the players and scores (not the class, which start and stop hold while the handler may wait)
    private static final Object LOCK = new Object();
    private static int nextPlayer;
    private static final Map<Integer, String> names = new HashMap<Integer, String>();
    // entry id (song id, or 10000 + list id for the total) -> player id -> best points
    private static final Map<Integer, Map<Integer, Integer>> scores = new HashMap<Integer, Map<Integer, Integer>>();

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("game x server stand-in on http://localhost:" + port + "/fe");
    }

    /** Starts the server on localhost (port 0: any free port) with no players or scores; returns the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        synchronized (LOCK) {
            nextPlayer = 1;
            names.clear();
            scores.clear();
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new GameServer());
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] answer = null;
        try {
            byte[] data = readAll(exchange.getRequestBody());
            // Request header as buildPacket writes it: [1] its length in 16-bit words, [2..3] body length,
            // [16] the command.
            int headerLength = (data[1] & 0xff) << 1;
            int bodyLength = (data[2] & 0xff) << 8 | data[3] & 0xff;
            if ("POST".equals(exchange.getRequestMethod()) && headerLength >= 18
                    && data.length >= headerLength + bodyLength) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, headerLength, bodyLength));
                synchronized (LOCK) {
                    answer = answer(data[16], in);
                }
            }
        } catch (IOException e) {
            answer = packet(ERROR, new byte[0]);
        } catch (RuntimeException e) {
            // no header: answered 400 below
        }
        if (answer == null) {
            exchange.sendResponseHeaders(400, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        }
        exchange.close();
    }

    private static byte[] answer(byte command, DataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (command == LOGIN) {
            in.readShort();
            in.readByte();
            in.readByte();
            String name = in.readUTF().trim();
            if (name.length() == 0) {
                return packet(ERROR, new byte[0]);
            }
            names.put(nextPlayer, name);
            out.writeInt(nextPlayer++);
        } else if (command == SONG_LIST) {
            out.writeShort(SONGS.size());
            for (int i = 0; i < SONGS.size(); i++) {
                writeSong(out, i);
            }
        } else if (command == UPLOAD) {
            int player = in.readInt();
            in.readByte();
            in.readByte();
            names.put(player, in.readUTF());
            int count = in.readUnsignedByte();
            in.readByte();
            int[] ids = new int[count];
            for (int i = 0; i < count; i++) {
                ids[i] = in.readInt();
                int points = in.readInt();
                Map<Integer, Integer> board = scores.get(ids[i]);
                if (board == null) {
                    scores.put(ids[i], board = new LinkedHashMap<Integer, Integer>());
                }
                Integer best = board.get(player);
                if (points > 0 && (best == null || points > best)) {
                    board.put(player, points);
                }
            }
            out.writeShort(count);
            for (int i = 0; i < count; i++) {
                writeRanking(out, ids[i], player);
            }
        } else if (command == DOWNLOAD) {
            in.readInt();
            in.readByte();
            in.readByte();
            int id = in.readInt();
            short maxKb = in.readShort();
            byte format = in.readByte();
            byte part = in.readByte();
            int offset = in.readInt();
            byte[] file = songFile(id, format, part);
            if (file == null || offset < 0 || offset > file.length) {
                return packet(ERROR, new byte[0]);
            }
            int length = file.length - offset;
            if (maxKb > 0) {
                length = Math.min(length, maxKb * 1024);
            }
            out.writeInt(id);
            out.writeShort(maxKb);
            out.writeByte(format);
            out.writeByte(part);
            out.writeInt(file.length);
            out.writeInt(length);
            out.write(file, offset, length);
        } else {
            return packet(ERROR, new byte[0]);
        }
        return packet(command, bytes.toByteArray());
    }

    /** Answer header as the parsers read it: [1] its length in 16-bit words, [4] the command (or -4). */
    private static byte[] packet(byte command, byte[] body) {
        byte[] result = new byte[6 + body.length];
        result[0] = 1;
        result[1] = 3;
        result[2] = (byte) (body.length >> 8);
        result[3] = (byte) body.length;
        result[4] = command;
        System.arraycopy(body, 0, result, 6, body.length);
        return result;
    }

    /** One entry of readEntries' format: id, then the best ten and the sender if lower, best first. */
    private static void writeRanking(DataOutputStream out, int id, int player) throws IOException {
        final Map<Integer, Integer> board = scores.containsKey(id) ? scores.get(id) : new HashMap<Integer, Integer>();
        List<Integer> players = new ArrayList<Integer>(board.keySet());
        Collections.sort(players, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return board.get(b).compareTo(board.get(a));
            }
        });
        int own = players.indexOf(player);
        int count = Math.min(players.size(), 10);
        out.writeInt(id);
        out.writeShort(own >= count ? count + 1 : count);
        for (int i = 0; i < players.size(); i++) {
            if (i < count || i == own) {
                Integer p = players.get(i);
                out.writeInt(p);
                out.writeInt(i + 1);
                out.writeUTF(names.containsKey(p) ? names.get(p) : "");
                out.writeInt(board.get(p));
            }
        }
    }

    /** Song i of the list in Song.read's format; the first set is open, the others locked, no progress. */
    private static void writeSong(DataOutputStream out, int i) throws IOException {
        String[] song = SONGS.get(i);
        int set = i / 5 + 1;
        out.writeInt(Integer.parseInt(song[0]));
        out.writeInt(i + 1);
        out.writeInt(10 * (i + 1) + set);
        out.writeByte(0);
        out.writeBoolean(false);
        out.writeBoolean(i % 5 == 0);
        out.writeBoolean(set == 1);
        out.writeBoolean(false);
        out.writeBoolean(false);
        out.writeByte(4);
        out.writeUTF(song[1]);
        out.writeUTF(song[2]);
        out.writeUTF("");
        out.writeUTF(i % 5 == 0 ? "Set " + set : "");
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            for (int part = 0; part < 3; part++) {
                out.writeInt(3 + difficulty);
                out.writeInt(0);
                out.writeByte(0);
                out.writeInt(0);
            }
        }
    }

    /** Part 0 is the chart; part 1 the audio: MIDI for format 1, else the WAV (formats 0 mpeg and 2 wav). */
    private static byte[] songFile(int id, byte format, byte part) throws IOException {
        for (String[] song : SONGS) {
            if (Integer.parseInt(song[0]) == id && part >= 0 && part <= 1) {
                File file = new File(DIR + song[part == 0 ? 3 : format == 1 ? 4 : 5]);
                return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
