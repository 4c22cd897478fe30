/**
 * Thrown while advancing the game to indicate the game is over and
 * appropriate actions should be taken.
 */
final class GameOverException extends Exception {
}

// vim:ts=4:sw=4:expandtab
