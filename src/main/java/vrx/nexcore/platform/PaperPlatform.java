/*
 * Marks the running server as Paper by overriding the Spigot defaults.
 */
package vrx.nexcore.platform;

public final class PaperPlatform extends SpigotPlatform {
    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public boolean isPaper() {
        return true;
    }
}
