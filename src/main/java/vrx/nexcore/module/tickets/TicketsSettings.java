/*
 * Builds the tickets module's settings from the modules config file, reading three integer limits,
 * an auto-close switch that defaults to false, and two duration strings ("7d" and "10m" by
 * default) parsed by DurationParser together with a label naming the file and key.
 */
package vrx.nexcore.module.tickets;

import java.time.Duration;

import vrx.nexcore.config.ConfigFile;
import vrx.nexcore.config.ConfigService;
import vrx.nexcore.config.ConfigView;
import vrx.nexcore.config.DurationParser;

public record TicketsSettings(
  int maxOpen,
  int listLimit,
  int messageLimit,
  boolean autoCloseEnabled,
  Duration autoCloseAfter,
  Duration autoCloseCheckInterval
) {
  public static TicketsSettings load(ConfigService c) {
    ConfigView v = c.view(ConfigFile.MODULES);
    // Each integer key is read with two extra numeric arguments, whose bounds or defaults are set
    // by ConfigView; the record's fields keep the same order as these reads.
    return new TicketsSettings(
      v.getInt("modules.tickets.max-open", 1, 100),
      v.getInt("modules.tickets.list-limit", 1, 54),
      v.getInt("modules.tickets.message-limit", 1, 500),
      v.getBoolean("modules.tickets.auto-close.enabled", false),
      DurationParser.parse(v.getString("modules.tickets.auto-close.after", "7d"), "modules.yml: modules.tickets.auto-close.after"),
      DurationParser.parse(v.getString("modules.tickets.auto-close.check-interval", "10m"), "modules.yml: modules.tickets.auto-close.check-interval")
    );
  }
}
