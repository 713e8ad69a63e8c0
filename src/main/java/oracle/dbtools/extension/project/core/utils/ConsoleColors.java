package oracle.dbtools.extension.project.core.utils;

/**
 * ANSI escape codes for coloured console text.
 */
public enum ConsoleColors {
    /**
     * Print RESET after coloured text, or everything written afterwards keeps that colour.
     */
    RESET("\u001B[0m"),
    RED("\u001B[31m"),
    GREEN("\u001B[32m"),
    YELLOW("\u001B[33m"),
    BLUE("\u001B[34m"),
    WHITE("\u001B[37m");

    public final String code;

    ConsoleColors(String code) {
        this.code = code;
    }
}
