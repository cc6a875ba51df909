/*
 * Selects how a cooldown is stored: memory only, persisted under this server's scope, or persisted
 * under the shared network scope, which the network factory also marks persistent. CooldownService
 * treats a null or blank bypass permission as no bypass.
 */
package vrx.nexcore.service.cooldown;

public record CooldownOptions(
        boolean persistent,
        boolean networkSync,
        String bypassPermission
) {

    public static CooldownOptions memory(String bypassPermission) {
        return new CooldownOptions(false, false, bypassPermission);
    }

    public static CooldownOptions persistent(String bypassPermission) {
        return new CooldownOptions(true, false, bypassPermission);
    }

    public static CooldownOptions network(String bypassPermission) {
        return new CooldownOptions(true, true, bypassPermission);
    }
}
