package app.axis.turn.config;

/**
 * Process-wide mutable setting; NordeVikAdvanceStore builds its file path without it.
 */
public class TurnConfig {
    public static String basePath = "";
}
