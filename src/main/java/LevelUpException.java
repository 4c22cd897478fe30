/**
 * Thrown while advancing the game to indicate the level has gone up and
 * appropriate actions should be taken.
 */
final class LevelUpException extends Exception {
}

// vim:ts=4:sw=4:expandtab
