/*
 * Default platform description used when Paper is not detected; PaperPlatform extends it.
 */
package vrx.nexcore.platform;

public class SpigotPlatform implements PlatformService {
    @Override
    public String getName() {
        return "Spigot";
    }

    @Override
    public boolean isPaper() {
        return false;
    }
}
