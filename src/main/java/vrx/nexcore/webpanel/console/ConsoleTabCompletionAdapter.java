package vrx.nexcore.webpanel.console;

import java.util.List;

/** Console tab-completion adapter. */
public interface ConsoleTabCompletionAdapter {
    /** Returns completion candidates for a partly typed line. */
    List<String> complete(String input);
}
