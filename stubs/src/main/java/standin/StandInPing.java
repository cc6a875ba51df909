// Stand-in server: the ServerListPingEvent the server fires, with a removable player sample and a settable icon.
package standin;

import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.util.CachedServerIcon;

/** A ping from localhost; listeners may remove players from the sample and set the icon. */
final class StandInPing extends ServerListPingEvent {
    private final List<Player> sample;
    private CachedServerIcon icon;

    StandInPing(String motd, int maxPlayers, List<Player> sample) {
        super("localhost", InetAddress.getLoopbackAddress(), motd, maxPlayers);
        this.sample = sample;
    }

    List<Player> sample() {
        return sample;
    }

    CachedServerIcon icon() {
        return icon;
    }

    @Override
    public void setServerIcon(CachedServerIcon icon) {
        this.icon = icon;
    }

    @Override
    public Iterator<Player> iterator() {
        return sample.iterator();
    }
}
