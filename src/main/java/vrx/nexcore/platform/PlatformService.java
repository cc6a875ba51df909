/*
 * Describes the detected server platform: its display name and Paper status.
 */
package vrx.nexcore.platform;

public interface PlatformService {
    String getName();

    boolean isPaper();
}
