// Stand-in for the Bukkit API type org.bukkit.util.io.BukkitObjectOutputStream: plain Java serialization here.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** Writes objects (ItemStacks included) with Java serialization. */
public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
    }
}
