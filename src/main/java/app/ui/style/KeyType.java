package app.ui.style;

/**
 * Kinds of key that KeyBackgroundView draws: rounded function keys, round calculator keys and
 * plain square keys.
 */
public enum KeyType {
	NORMAL,
	FUNCTION,
	CALCULATOR
}
