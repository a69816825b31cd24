package app.ui.style;

/**
 * Kinds of key that KeyBackgroundView draws: rounded function keys and round calculator keys.
 */
public enum KeyType {
	FUNCTION,
	CALCULATOR
}
