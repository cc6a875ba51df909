// Stand-in for the Bukkit API type org.bukkit.entity.TextDisplay (only the members NexCore uses).
package org.bukkit.entity;

public interface TextDisplay extends Display {
    String getText();

    void setText(String text);

    void setSeeThrough(boolean seeThrough);

    void setShadowed(boolean shadowed);
}
