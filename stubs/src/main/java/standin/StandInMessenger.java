// Stand-in server: Messenger (plugin channels) with a pluggable outbound sink for a later proxy stand-in.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

/** Registered incoming/outgoing channels; outgoing messages go to the sink, incoming ones to the listeners. */
public final class StandInMessenger implements Messenger {
    /** Receives what players send on registered outgoing channels (a proxy stand-in attaches here). */
    @FunctionalInterface
    public interface Sink {
        void send(Player player, String channel, byte[] message);
    }

    private record Outgoing(Plugin plugin, String channel) {
    }

    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {
    }

    private final Set<Outgoing> outgoing = new CopyOnWriteArraySet<>();
    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();
    private volatile Sink sink = (player, channel, message) -> { };

    public void setSink(Sink sink) {
        this.sink = sink == null ? (player, channel, message) -> { } : sink;
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(new Outgoing(plugin, channel));
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.remove(new Outgoing(plugin, channel));
    }

    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Incoming(plugin, channel, listener));
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.removeIf(entry -> entry.plugin() == plugin && entry.channel().equals(channel) && entry.listener() == listener);
    }

    void unregisterAll(Plugin plugin) {
        outgoing.removeIf(entry -> entry.plugin() == plugin);
        incoming.removeIf(entry -> entry.plugin() == plugin);
    }

    /** A player sends a message: refused unless the plug-in registered the outgoing channel, like Bukkit. */
    void send(Plugin plugin, Player player, String channel, byte[] message) {
        if (!outgoing.contains(new Outgoing(plugin, channel))) {
            throw new IllegalArgumentException("Plugin (" + plugin.getName() + ") tried to send on channel '" + channel
                    + "' without registering it first");
        }
        sink.send(player, channel, message.clone());
    }

    /** Hands a message arriving through a player's connection to the listeners of that channel. */
    public void receive(Player player, String channel, byte[] message) {
        List<Incoming> targets = new ArrayList<>();
        incoming.stream().filter(entry -> entry.channel().equals(channel)).forEach(targets::add);
        targets.forEach(entry -> entry.listener().onPluginMessageReceived(channel, player, message.clone()));
    }
}
