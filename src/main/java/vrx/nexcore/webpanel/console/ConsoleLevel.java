package vrx.nexcore.webpanel.console;

/** Severity of a captured console line. */
public enum ConsoleLevel {
    INFO,
    WARN,
    ERROR
}
