// Stand-in for the NexCoreBridge proxy plug-in, the maker's program: a proxy with its stand-in servers, each in its own process.
package standin.proxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in proxy on 127.0.0.1 and one stand-in server process per id, each in folder/id with NexCore's
 * network bridge on (network.server-id = id) and storage on one shared MariaDB database at 127.0.0.1:3306 (root, no
 * password). {@link #main} reads "&lt;server&gt; &lt;line&gt;" lines; tests use run, awaitOutput and close.
 */
public final class StandInNetwork implements AutoCloseable {
    private static final Duration START_TIMEOUT = Duration.ofSeconds(120);
    private static final Duration LINE_TIMEOUT = Duration.ofSeconds(60);

    private final StandInProxy proxy;
    private final Map<String, Node> nodes = new LinkedHashMap<>();

    private StandInNetwork(StandInProxy proxy) {
        this.proxy = proxy;
    }

    /**
     * Starts the proxy and the servers (fresh: the database is dropped and created anew; plugins: class path entries
     * added before the servers' own, such as a folder with another plug-in's plugin.yml); returns once all are up.
     */
    public static StandInNetwork start(Path folder, String database, boolean fresh, boolean echo, List<Path> plugins, String... ids)
            throws IOException, SQLException {
        prepareDatabase(database, fresh);
        StandInNetwork network = new StandInNetwork(StandInProxy.start(0, "nexcore:bridge"));
        try {
            for (String id : ids) {
                Path dir = Files.createDirectories(folder.resolve(id).toAbsolutePath());
                configure(dir, id, database);
                Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                        "--enable-native-access=ALL-UNNAMED", "-Dslf4j.internal.verbosity=ERROR", "-cp", classPath(plugins),
                        ProxyLink.class.getName(), dir.toString(), id, Integer.toString(network.proxy.port()))
                        .directory(dir.toFile()).redirectErrorStream(true).start();
                Node node = new Node(id, process, echo);
                network.nodes.put(id, node);
                ProxyLink.daemon(node::read, "Output of " + id).start();
                // One after the other: NexCore sets up the shared database on its first start, then reports it is ready.
                node.awaitDone(1, START_TIMEOUT);
                if (!network.awaitLine(id, START_TIMEOUT, "NexCore is ready", "NexCore failed to start").contains("ready")) {
                    throw new IOException(id + ": NexCore failed to start\n" + String.join("\n", node.linesFrom(0)));
                }
            }
            long deadline = System.nanoTime() + START_TIMEOUT.toNanos();
            while (!Set.copyOf(network.proxy.servers()).containsAll(network.nodes.keySet()) && System.nanoTime() < deadline) {
                Thread.sleep(20);
            }
        } catch (RuntimeException | IOException | InterruptedException failure) {
            network.close();
            throw failure instanceof IOException io ? io : new IOException("The network did not start", failure);
        }
        return network;
    }

    /** The proxy and two servers, alpha and beta, in the current folder, on the database nexcore_network. */
    public static void main(String[] args) throws Exception {
        try (StandInNetwork network = start(Path.of(args.length > 0 ? args[0] : "."), "nexcore_network", false, true, List.of(),
                "alpha", "beta");
             BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            System.out.println("Network up: proxy on 127.0.0.1:" + network.proxy.port() + ", servers " + network.nodes.keySet()
                    + ". Type \"<server> <line>\", e.g. \"alpha join Steve op\"; \"stop\" ends.");
            for (String line = reader.readLine(); line != null && !line.strip().equalsIgnoreCase("stop"); line = reader.readLine()) {
                String[] words = line.strip().split("\\s+", 2);
                if (words.length == 2 && network.nodes.containsKey(words[0])) {
                    network.run(words[0], words[1]);
                } else if (!line.isBlank()) {
                    System.out.println("Start the line with a server id: " + network.nodes.keySet());
                }
            }
        }
        System.exit(0);
    }

    /** Hands a line to a server's standard input and returns what it printed until it handled the line and went quiet. */
    public String run(String server, String line) {
        Node node = node(server);
        synchronized (node) {
            nodes.values().forEach(Node::mark);
            int done = node.done;
            node.write(line);
            node.awaitDone(done + 1, LINE_TIMEOUT);
            return String.join("\n", node.linesFrom(node.mark));
        }
    }

    /** Waits for a line of that server containing the text, printed since the last run (on any server) began. */
    public String awaitOutput(String server, String text, Duration timeout) {
        return awaitLine(server, timeout, text);
    }

    private String awaitLine(String server, Duration timeout, String... texts) {
        Node node = node(server);
        synchronized (node) {
            long deadline = System.nanoTime() + timeout.toNanos();
            while (true) {
                for (String line : node.linesFrom(node.mark)) {
                    if (Arrays.stream(texts).anyMatch(line::contains)) {
                        return line;
                    }
                }
                long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (left <= 0) {
                    throw new AssertionError("No output of " + server + " containing '" + String.join("' or '", texts) + "' within " + timeout
                            + "; output since the last run:\n" + String.join("\n", node.linesFrom(node.mark)));
                }
                node.waitFor(left);
            }
        }
    }

    /** Every line the server printed so far. */
    public List<String> output(String server) {
        return node(server).linesFrom(0);
    }

    private Node node(String server) {
        Node node = nodes.get(server);
        if (node == null) {
            throw new IllegalArgumentException("No server " + server + " in " + nodes.keySet());
        }
        return node;
    }

    @Override
    public void close() {
        for (Node node : nodes.values()) {
            node.write("stop");
        }
        for (Node node : nodes.values()) {
            try {
                if (!node.process.waitFor(20, TimeUnit.SECONDS)) {
                    node.process.destroyForcibly();
                }
            } catch (InterruptedException exception) {
                node.process.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }
        proxy.close();
    }

    private static void prepareDatabase(String database, boolean fresh) throws SQLException {
        if (!database.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("Database name " + database);
        }
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
             Statement statement = connection.createStatement()) {
            if (fresh) {
                statement.execute("DROP DATABASE IF EXISTS " + database);
            }
            statement.execute("CREATE DATABASE IF NOT EXISTS " + database);
        }
    }

    /** What an owner edits before the first start: config.yml network.*, storage.yml on the shared MariaDB, modules.yml network broadcasts and maintenance. */
    private static void configure(Path dir, String id, String database) throws IOException {
        Path configs = Files.createDirectories(dir.resolve("plugins/NexCore/configs"));
        if (!Files.exists(configs.resolve("config.yml"))) {
            Files.writeString(configs.resolve("config.yml"), resource("configs/config.yml")
                    .replace("network:\n  enabled: false", "network:\n  enabled: true")
                    .replace("server-id: \"local\"", "server-id: \"" + id + "\""));
        }
        if (!Files.exists(configs.resolve("modules.yml"))) {
            Files.writeString(configs.resolve("modules.yml"), resource("configs/modules.yml")
                    .replace("    network:\n      enabled: false\n      server-id", "    network:\n      enabled: true\n      server-id")
                    .replace("    network:\n      enabled: false\n      poll-interval", "    network:\n      enabled: true\n      poll-interval"));
        }
        if (!Files.exists(configs.resolve("storage.yml"))) {
            Files.writeString(configs.resolve("storage.yml"), resource("configs/storage.yml")
                    .replace("type: \"sqlite\"", "type: \"mariadb\"")
                    .replaceAll("(mariadb:\\n    host: )\"localhost\"(\\n.*\\n    database: )\"nexcore\"", "$1\"127.0.0.1\"$2\"" + database + "\""));
        }
    }

    private static String resource(String name) throws IOException {
        try (InputStream stream = StandInNetwork.class.getClassLoader().getResourceAsStream(name)) {
            if (stream == null) {
                throw new IOException("No " + name + " on the class path");
            }
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** This JVM's class path, including what a launcher's class loader added (as the JUnit console launcher does). */
    private static String classPath(List<Path> plugins) {
        Set<String> entries = new LinkedHashSet<>();
        plugins.forEach(entry -> entries.add(entry.toAbsolutePath().toString()));
        for (ClassLoader loader = StandInNetwork.class.getClassLoader(); loader != null; loader = loader.getParent()) {
            if (loader instanceof URLClassLoader urls) {
                for (URL url : urls.getURLs()) {
                    try {
                        entries.add(Path.of(url.toURI()).toString());
                    } catch (URISyntaxException | IllegalArgumentException ignored) {
                        // Not a file entry.
                    }
                }
            }
        }
        // Surefire keeps the test class path here when it starts tests through a manifest-only jar.
        for (String property : List.of("surefire.test.class.path", "java.class.path")) {
            for (String entry : System.getProperty(property, "").split(File.pathSeparator)) {
                if (!entry.isBlank()) {
                    entries.add(entry);
                }
            }
        }
        return String.join(File.pathSeparator, entries);
    }

    /** One server process: its standard input, what it printed, and how many lines it finished. */
    private static final class Node {
        private final String id;
        private final Process process;
        private final Writer in;
        private final boolean echo;
        private final List<String> lines = new ArrayList<>();
        private volatile int done;
        private volatile int mark;
        private volatile boolean ended;

        private Node(String id, Process process, boolean echo) {
            this.id = id;
            this.process = process;
            this.in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            this.echo = echo;
        }

        private void read() {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    synchronized (lines) {
                        if (line.equals(ProxyLink.DONE)) {
                            done++;
                        } else {
                            lines.add(line);
                        }
                        lines.notifyAll();
                    }
                    if (echo && !line.equals(ProxyLink.DONE)) {
                        System.out.println("[" + id + "] " + line);
                    }
                }
            } catch (IOException ignored) {
                // The process ended.
            }
            synchronized (lines) {
                ended = true;
                lines.notifyAll();
            }
        }

        private void mark() {
            synchronized (lines) {
                mark = lines.size();
            }
        }

        private List<String> linesFrom(int from) {
            synchronized (lines) {
                return List.copyOf(lines.subList(Math.min(from, lines.size()), lines.size()));
            }
        }

        private void write(String line) {
            try {
                in.write(line + "\n");
                in.flush();
            } catch (IOException ignored) {
                // The process ended.
            }
        }

        private void waitFor(long millis) {
            synchronized (lines) {
                try {
                    lines.wait(Math.max(1, millis));
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        private void awaitDone(int count, Duration timeout) {
            long deadline = System.nanoTime() + timeout.toNanos();
            synchronized (lines) {
                while (done < count) {
                    long left = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                    if (ended || left <= 0) {
                        throw new IllegalStateException(id + (ended ? " ended" : " did not finish within " + timeout)
                                + "; last output:\n" + String.join("\n", lines.subList(Math.max(0, lines.size() - 40), lines.size())));
                    }
                    waitFor(left);
                }
            }
        }
    }
}
