package app.ui;

import android.graphics.Color;

/**
 * Color parsing tolerates bad input: anything unparsable gives null instead of throwing.
 */
public class Parser {

	/**
	 * Parses a color string into an ARGB integer.
	 *
	 * Supported formats:
	 * <ul>
	 * <li> null                   -> null
	 * <li> "N"                    -> transparent
	 * <li> "#RRGGBB"              -> alpha channel set to 255
	 * <li> "#AARRGGBB"            -> alpha channel set to given value
	 * <li> "$BBGGRR"              -> alpha channel set to 255
	 * <li> "$AABBGGRR"            -> given alpha ignored, alpha channel set to 255
	 * <li> "clRed" etc.           -> standard color names
	 * <li> decimal number         -> alpha channel set to 255
	 * </ul>
	 */
	public static Integer parseColor(String rawColorStr) {
		if (rawColorStr == null) {
			return null;
		}

		String colorStr = rawColorStr.trim();

		// Check for transparency.
		if (colorStr.equals("N")) {
			return Color.TRANSPARENT;
		}

		// Parse string.
		try {
			if (colorStr.startsWith("#") || colorStr.startsWith("$")) {
				// Parsed as a long so that 8-digit values with the top bit set, such as
				// "#FF000000", fit before narrowing to int. Beyond 8 digits only the low 32 bits
				// are kept.
				int c = (int) Long.parseLong(colorStr.substring(1), 16);

				// Set alpha value appropriately.
				if (colorStr.startsWith("#") && colorStr.length() <= 7) {
					c = 0xFF000000 | c;
				}
				// Reverse if $ given.
				if (colorStr.startsWith("$")) {
					// Swaps the low and high bytes and forces alpha, so "$0000FF" gives
					// 0xFFFF0000.
					c = (((c >> 0x00) & 0xFF) << 0x10) | 0xFF000000 | (((c >> 0x08) & 0xFF) << 0x08) | (((c >> 0x10) & 0xFF) << 0x00);
				}

				// Return constructed colour value.
				return c;
			} else if (colorStr.equals("clRed")) {
				return Color.RED;
			} else if (colorStr.equals("clBlue")) {
				return Color.BLUE;
			} else if (colorStr.equals("clWhite")) {
				return Color.WHITE;
			} else if (colorStr.equals("clBlack")) {
				return Color.BLACK;
			} else if (colorStr.equals("clYellow")) {
				return Color.YELLOW;
			} else if (colorStr.equals("clOlive")) {
				return 0xFF5E610B;
			} else if (colorStr.equals("clAqua")) {
				return Color.CYAN;
			} else if (colorStr.equals("clFuchsia")) {
				return 0xFFFF00FF;
			} else if (colorStr.equals("clMagenta")) {
				return 0xFFFF00FF;
			} else if (colorStr.equals("clLime")) {
				return 0xFF64FE2E;
			} else if (colorStr.equals("clTeal")) {
				return 0xFF088A85;
			} else if (colorStr.equals("clMaroon")) {
				return 0xFF610B0B;
			} else if (colorStr.equals("clGreen")) {
				return Color.GREEN;
			} else if (colorStr.equals("clPurple")) {
				return 0xFFA901DB;
			} else if (colorStr.equals("clNavy")) {
				return 0xFF0B0B3B;
			} else if (colorStr.equals("clGray")) {
				return 0xFFA0A0A0;
			} else if (colorStr.equals("clSilver")) {
				return 0xFFD8D8D8;
			} else {
				// Decimal values keep their low 24 bits under opaque alpha, so "255" gives
				// 0xFF0000FF.
				Integer d = parseIntOrNull(colorStr);
				if (d != null) {
					d = d | 0xFF000000;
				}
				return d;
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static double parseDoubleOr(String s, double def) {
		if (s == null) {
			return def;
		}
		s = s.trim();
		// Commas become dots, so "1,5" gives 1.5. "1,234.5" turns into "1.234.5", fails and
		// returns def.
		s = s.replaceAll(",", ".");
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * There is no trim here, but Double.parseDouble itself ignores surrounding whitespace.
	 */
	public static Double parseDoubleOrNull(String s) {
		if (s==null)
			return null;
		s=s.replaceAll(",", ".");
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static int parseIntOr(String s, int def) {
		if (s == null) {
			return def;
		}
		// Integer.parseInt rejects " 5", but the double fallback below accepts it.
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
		}
		try {
			double d = Double.parseDouble(s);
			int truncated = (int) d;
			// "3.0" gives 3. "3.5", NaN and out-of-range values like "1e10" fail this check,
			// because the cast yields 0 or saturates.
			if (d == truncated) {
				return truncated;
			}
		} catch (NumberFormatException e) {
		}

		return def;
	}

	/**
	 * Parses a string into an integer. Tolerates floating point (whole number) strings.
	 * Returns null on failure.
	 */
	public static Integer parseIntOrNull(String s) {
		if (s == null) {
			return null;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
		}
		try {
			// Same whole-number rule as parseIntOr: "4.0" gives 4, while "4.2" gives null.
			double d = Double.parseDouble(s.trim());
			int truncated = (int) d;
			if (d == truncated) {
				return truncated;
			}
		} catch (NumberFormatException e) {
		}

		return null;
	}

}
