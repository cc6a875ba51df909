// Stand-in for the NexCoreBridge proxy plug-in, the maker's program: a backend's connection to the stand-in proxy.
package standin.proxy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.entity.Player;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Carries a stand-in server's player connections to the proxy over a loopback socket: players' outgoing plugin messages
 * and who is online go up; plugin messages for players, joins, quits and kicks come down.
 */
public final class ProxyLink implements AutoCloseable {
    /** Printed on standard output once the server is up and after each input line is handled. */
    public static final String DONE = "#standin-done";

    private final StandInServer server;
    private final Socket socket;
    private final DataOutputStream out;
    private final ExecutorService lines = Executors.newSingleThreadExecutor(runnable -> daemon(runnable, "Proxy link lines"));
    private volatile boolean open = true;
    private List<String> lastPlayers = List.of();

    private ProxyLink(StandInServer server, String serverId, int port) throws IOException {
        this.server = server;
        this.socket = new Socket(InetAddress.getLoopbackAddress(), port);
        socket.setTcpNoDelay(true);
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        synchronized (out) {
            out.writeUTF("SERVER");
            out.writeUTF(serverId);
            out.flush();
        }
        server.setPluginMessageSink(this::upstream);
        daemon(this::readLoop, "Proxy link reader").start();
        daemon(this::pollLoop, "Proxy link players").start();
    }

    /** Connects the server to the proxy listening on 127.0.0.1:port under the given server id. */
    public static ProxyLink attach(StandInServer server, String serverId, int port) throws IOException {
        return new ProxyLink(server, serverId, port);
    }

    /** A backend process: args are the working folder, the server id and the proxy port; reads lines like StandInServer. */
    public static void main(String[] args) throws Exception {
        StandInServer server = StandInServer.start(Path.of(args[0]), System.out);
        ProxyLink link = attach(server, args[1], Integer.parseInt(args[2]));
        System.out.println(DONE);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.strip().equalsIgnoreCase("stop")) {
                    break;
                }
                server.run(line);
                System.out.println(DONE);
            }
        }
        link.close();
        server.stop();
        System.exit(0);
    }

    private void upstream(Player player, String channel, byte[] message) {
        try {
            synchronized (out) {
                sendPlayers();
                out.writeUTF("MSG");
                out.writeUTF(player.getName());
                out.writeUTF(channel);
                out.writeInt(message.length);
                out.write(message);
                out.flush();
            }
        } catch (IOException exception) {
            server.getLogger().warning("Proxy link lost: " + exception.getMessage());
        }
    }

    /** Tells the proxy who is online ("name uuid op"), when that changed since the last time. */
    private void sendPlayers() throws IOException {
        List<String> now = new ArrayList<>();
        for (Player player : server.getOnlinePlayers()) {
            now.add(player.getName() + " " + player.getUniqueId() + " " + player.isOp());
        }
        if (now.equals(lastPlayers)) {
            return;
        }
        lastPlayers = now;
        out.writeUTF("PLAYERS");
        out.writeInt(server.getMaxPlayers());
        out.writeInt(now.size());
        for (String entry : now) {
            out.writeUTF(entry);
        }
        out.flush();
    }

    private void pollLoop() {
        while (open) {
            try {
                synchronized (out) {
                    sendPlayers();
                }
                Thread.sleep(50);
            } catch (IOException | InterruptedException exception) {
                return;
            }
        }
    }

    private void readLoop() {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
            while (open) {
                String kind = in.readUTF();
                switch (kind) {
                    case "MSG" -> {
                        String name = in.readUTF();
                        String channel = in.readUTF();
                        byte[] message = in.readNBytes(in.readInt());
                        server.callSync(() -> {
                            StandInPlayer player = server.player(name);
                            if (player != null) {
                                server.getMessenger().receive(player, channel, message);
                            }
                            return null;
                        });
                    }
                    case "LINE" -> {
                        String line = in.readUTF();
                        lines.execute(() -> server.run(line));
                    }
                    case "KICK" -> {
                        String name = in.readUTF();
                        String screen = in.readUTF();
                        lines.execute(() -> server.callSync(() -> {
                            StandInPlayer player = server.player(name);
                            if (player != null) {
                                player.kickPlayer(screen);
                            }
                            return null;
                        }));
                    }
                    default -> throw new IOException("Unknown proxy frame " + kind);
                }
            }
        } catch (IOException | RuntimeException exception) {
            if (open) {
                server.getLogger().warning("Proxy link closed: " + exception.getMessage());
            }
        }
    }

    @Override
    public void close() {
        open = false;
        server.setPluginMessageSink(null);
        lines.shutdownNow();
        try {
            socket.close();
        } catch (IOException ignored) {
            // Closing is best effort.
        }
    }

    static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
