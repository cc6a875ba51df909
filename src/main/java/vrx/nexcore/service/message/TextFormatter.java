/*
 * Converts message text into its final form for players and for the console.
 */
package vrx.nexcore.service.message;

public interface TextFormatter {

    String format(String text);

    String formatForConsole(String text);
}
