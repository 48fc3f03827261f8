// Stand-in, not a real device: the Fire TV's adb daemon. A small server on 127.0.0.1:5555 that
// speaks the ADB wire protocol (CNXN, OPEN "shell:", WRTE, OKAY, CLSE) without AUTH, answers
// "pm list packages -f" from the TV's apps and logs every shell line it receives on the TV.
package standin;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.json.JSONObject;

public class AdbDaemon {
    static final int CNXN = 0x4e584e43, OPEN = 0x4e45504f, OKAY = 0x59414b4f, WRTE = 0x45545257, CLSE = 0x45534c43;
    static final int MAX_DATA = 4096;

    private final StandInTv tv;
    private final ServerSocket server;
    private Thread acceptor;

    private AdbDaemon(StandInTv tv) throws IOException {
        this.tv = tv;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(StandInTv.ADDRESS), 5555));
    }

    public static AdbDaemon start(StandInTv tv) {
        try {
            AdbDaemon daemon = new AdbDaemon(tv);
            daemon.acceptor = daemon(daemon::accept);
            return daemon;
        } catch (IOException e) {
            throw new IllegalStateException("can't listen on port 5555", e);
        }
    }

    /** Returns once the port is free again (the socket closes when the accepting thread leaves). */
    public void stop() {
        try {
            server.close();
            acceptor.join();
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private static Thread daemon(Runnable run) {
        Thread thread = new Thread(run, "adbd stand-in");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                daemon(() -> serve(socket));
            }
        } catch (IOException closed) {
        }
    }

    /** One connection: the client's stream ids are used as ours too. */
    private void serve(Socket socket) {
        Map<Integer, ArrayDeque<byte[]>> pending = new HashMap<>(); // output not yet sent, by stream
        Set<Integer> awaiting = new HashSet<>();
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                ByteBuffer header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
                in.readFully(header.array());
                int cmd = header.getInt(), arg0 = header.getInt(), arg1 = header.getInt();
                byte[] data = new byte[header.getInt()];
                in.readFully(data);
                if (cmd == CNXN) {
                    send(out, CNXN, 0x01000000, MAX_DATA, "device::\0".getBytes(StandardCharsets.UTF_8));
                } else if (cmd == OPEN) {
                    if (new String(data, StandardCharsets.UTF_8).startsWith("shell:")) {
                        pending.put(arg0, new ArrayDeque<>());
                        Thread.sleep(50); // adblib's open() waits for this OKAY only after sending OPEN: an instant reply is lost
                        send(out, OKAY, arg0, arg0, null);
                    } else {
                        send(out, CLSE, 0, arg0, null);
                    }
                } else if (cmd == WRTE && pending.containsKey(arg1)) {
                    send(out, OKAY, arg1, arg0, null);
                    byte[] answer = shell(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    for (int i = 0; i < answer.length; i += MAX_DATA)
                        pending.get(arg1).add(Arrays.copyOfRange(answer, i, Math.min(i + MAX_DATA, answer.length)));
                    pump(out, arg1, pending, awaiting);
                } else if (cmd == OKAY) {
                    awaiting.remove(arg1);
                    pump(out, arg1, pending, awaiting);
                } else if (cmd == CLSE && pending.remove(arg1) != null) {
                    awaiting.remove(arg1);
                    send(out, CLSE, arg1, arg0, null);
                }
            }
        } catch (IOException | InterruptedException ended) {
        }
    }

    /** Sends the stream's next piece of output once the client has acknowledged the last. */
    private static void pump(OutputStream out, int id, Map<Integer, ArrayDeque<byte[]>> pending, Set<Integer> awaiting)
            throws IOException {
        ArrayDeque<byte[]> queue = pending.get(id);
        if (queue != null && !queue.isEmpty() && awaiting.add(id)) send(out, WRTE, id, id, queue.poll());
    }

    /** Runs the shell lines the client wrote; returns what they print. */
    private String shell(String input) {
        StringBuilder output = new StringBuilder();
        for (String line : input.replace("\0", "").split("\r?\n")) {
            line = line.trim();
            if (line.isEmpty()) continue;
            tv.log(line);
            if (line.startsWith("pm list packages")) {
                for (JSONObject app : tv.apps) {
                    String id = app.optString("id");
                    output.append("package:").append(app.optString("path", "/data/app/" + id + "-1/base.apk"))
                            .append('=').append(id).append('\n');
                }
            }
        }
        return output.toString();
    }

    private static void send(OutputStream out, int cmd, int arg0, int arg1, byte[] data) throws IOException {
        if (data == null) data = new byte[0];
        int checksum = 0;
        for (byte b : data) checksum += b & 0xff;
        ByteBuffer message = ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        message.putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.length).putInt(checksum).putInt(~cmd).put(data);
        out.write(message.array());
        out.flush();
    }
}
