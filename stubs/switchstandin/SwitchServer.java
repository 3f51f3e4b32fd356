// Stand-in for the VoIP switch that the app logs in to, which can't be had here: a small TCP server in
// plain Java (no Android) that speaks the client's tag-length-value protocol (shared/protocol.md) and
// answers every request from its own state (SwitchState), loaded from a data file.
// Start after the build: java -cp target/classes switchstandin.SwitchServer stubs/switch-data.txt 7000
package switchstandin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SwitchServer {
    private final SwitchState state;
    private ServerSocket serverSocket;
    private Thread acceptor;
    private final List<Socket> connections = new ArrayList<>();

    public SwitchServer(SwitchState state) {
        this.state = state;
    }

    public static void main(String[] args) throws Exception {
        SwitchServer server = new SwitchServer(SwitchState.load(Paths.get(args[0])));
        int port = server.start(Integer.parseInt(args[1]));
        System.out.println("Switch stand-in listening on 127.0.0.1:" + port);
        server.acceptor.join();
    }

    /** Listens on 127.0.0.1 (port 0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::acceptConnections, "switch-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    /** Stops listening and closes every connection, as a switch that goes down. */
    public void stop() throws IOException {
        serverSocket.close();
        synchronized (connections) {
            for (Socket socket : connections) {
                socket.close();
            }
        }
    }

    private void acceptConnections() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                synchronized (connections) {
                    connections.add(socket);
                }
                Thread connection = new Thread(() -> serve(socket), "switch-connection");
                connection.setDaemon(true);
                connection.start();
            }
        } catch (IOException closed) {
            // stop() closed the socket
        }
    }

    /** One connection is one session: packets are read and answered in order until the client closes. */
    private void serve(Socket socket) {
        SwitchState.Session session = new SwitchState.Session();
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            while (true) {
                int type = in.readUnsignedShort();
                byte[] body = new byte[in.readUnsignedShort() - 4];
                in.readFully(body);
                for (Packet reply : state.handle(session, Packet.parse(type, body))) {
                    // one write a packet, so that the client never reads a split header
                    out.write(reply.toBytes());
                    out.flush();
                }
            }
        } catch (IOException closed) {
            // the client logged out or went away
        }
    }

    /** A packet: its type and its fields (tag and value) in order. */
    static class Packet {
        final int type;
        final List<Integer> tags = new ArrayList<>();
        final List<byte[]> values = new ArrayList<>();

        Packet(int type) {
            this.type = type;
        }

        static Packet parse(int type, byte[] body) {
            Packet packet = new Packet(type);
            for (int i = 0; i + 4 <= body.length; ) {
                int tag = ((body[i] & 0xFF) << 8) | (body[i + 1] & 0xFF);
                int length = ((body[i + 2] & 0xFF) << 8) | (body[i + 3] & 0xFF);
                byte[] value = new byte[length];
                System.arraycopy(body, i + 4, value, 0, length);
                packet.add(tag, value);
                i += 4 + length;
            }
            return packet;
        }

        Packet add(int tag, byte[] value) {
            tags.add(tag);
            values.add(value);
            return this;
        }

        Packet add(int tag, Object value) {
            return add(tag, String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        }

        /** The first value of the tag as text (the client writes one byte a char), or null. */
        String get(int tag) {
            int i = tags.indexOf(tag);
            return i < 0 ? null : new String(values.get(i), StandardCharsets.ISO_8859_1);
        }

        String get(int tag, String absent) {
            String value = get(tag);
            return value == null ? absent : value;
        }

        byte[] raw(int tag) {
            int i = tags.indexOf(tag);
            return i < 0 ? new byte[0] : values.get(i);
        }

        List<String> all(int tag) {
            List<String> found = new ArrayList<>();
            for (int i = 0; i < tags.size(); i++) {
                if (tags.get(i) == tag) {
                    found.add(new String(values.get(i), StandardCharsets.ISO_8859_1));
                }
            }
            return found;
        }

        byte[] toBytes() {
            ByteArrayOutputStream fields = new ByteArrayOutputStream();
            for (int i = 0; i < tags.size(); i++) {
                writeShort(fields, tags.get(i));
                writeShort(fields, values.get(i).length);
                fields.writeBytes(values.get(i));
            }
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            writeShort(packet, type);
            writeShort(packet, fields.size() + 4);
            packet.writeBytes(fields.toByteArray());
            return packet.toByteArray();
        }

        private static void writeShort(ByteArrayOutputStream out, int value) {
            out.write(value >> 8);
            out.write(value);
        }
    }
}
