/*
 * Builds SQL text pieces. String values are wrapped in single quotes with backslash escapes,
 * identifiers in backticks with any backtick doubled, and null becomes the bare keyword NULL.
 * containsMultipleStatements scans a statement while tracking quote state to tell whether anything
 * but whitespace follows a semicolon outside quotes. The shared FastDateFormat instances provide
 * fixed date and time layouts.
 */
package app.ui;

import org.apache.commons.lang3.time.FastDateFormat;

public class SqlEscaper {
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * FastDateFormat instances are immutable and thread-safe, so they can be shared as static
	 * constants. For example, 2:05:09 pm formats as 14:05:09 under timeFormat.
	 */
	public static final FastDateFormat dateTimeFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	public static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd");
	public static final FastDateFormat timeFormat = FastDateFormat.getInstance("HH:mm:ss");

	/**
	 * Copies each character. NUL, newline, carriage return and 0x1A become a backslash followed by
	 * 0, n, r or Z. A backslash or single quote gets a backslash in front, so it's becomes it\'s.
	 * The caller adds the surrounding quotes.
	 */
	private static void appendEscaped(StringBuilder snb, String stmt) {
		int len = stmt.length();
		for (int i = 0; i < len; i++) {
			char c = stmt.charAt(i);

			switch (c) {
				case 0x00:
					snb.append('\\');
					c = '0';
					break;

				case '\n':
					snb.append('\\');
					c = 'n';
					break;
				case '\r':
					snb.append('\\');
					c = 'r';
					break;

				case 0x1A:
					snb.append('\\');
					c = 'Z';
					break;

				case '\\':
					snb.append('\\');
					break;
				case '\'':
					snb.append('\\');
					break;
			}

			snb.append(c);
		}
	}

	public static boolean containsMultipleStatements(String stmt) {
		// -- Detect if it contains multiple statements by looking for non whitespace characters after a semicolon, taking into account string constants.
		boolean multiples = false;
		boolean inSingleQuotes = false;
		boolean inDoubleQuotes = false;
		boolean inStringBack = false;
		boolean semicolonseen = false;
		// Traced examples: "SELECT 1;  " returns false because only spaces follow the semicolon,
		// and "SELECT 1; DROP" returns true. "SELECT ';x'" returns false because that semicolon is
		// inside quotes. Inside single or double quotes a backslash skips the next character;
		// backtick sections have no escape.
		for (int i = 0; i < stmt.length(); i++) {
			char c = stmt.charAt(i);

			if (inSingleQuotes) {
				if (c == '\\')
					i++;
				else if (c == '\'')
					inSingleQuotes = false;
			} else if (inDoubleQuotes) {
				if (c == '\\')
					i++;
				else if (c == '\"')
					inDoubleQuotes = false;
			} else if (inStringBack) {
				if (c == '`')
					inStringBack = false;
			} else if (c == '\'') {
				inSingleQuotes = true;
			} else if (c == '\"') {
				inDoubleQuotes = true;
			} else if (c == '`') {
				inStringBack = true;
			} else if (c == ';') {
				semicolonseen = true;
			} else {
				if ((c != ' ') && (c != '\n') && (c != '\r') && (c != '\t')) {
					if (semicolonseen) {
						multiples = true;
						break;
					}
				}
			}
		}
		return multiples;
	}

	public static String quoteIdentifier(String ident) {
		// For example, a`b becomes `a``b`.
		StringBuilder snb = new StringBuilder(ident.length() * 2);
		appendQuotedIdentifier(snb, ident);
		return snb.toString();
	}

	public static void appendQuotedIdentifier(StringBuilder snb, String ident) {
		snb.append('`');

		int len = ident.length();
		for (int i = 0; i < len; i++) {
			char c = ident.charAt(i);

			if (c == '`') {
				snb.append('`');
				snb.append('`');
			} else {
				snb.append(c);
			}
		}

		snb.append('`');
	}

	public static String quoteString(String str) {
		// A null value yields the unquoted keyword NULL, not the string 'NULL'.
		if (str == null)
			return "NULL";
		StringBuilder snb = new StringBuilder(str.length() * 2);
		appendQuotedString(snb, str);
		return snb.toString();
	}

	public static void appendQuotedString(StringBuilder snb, String str) {
		if (str == null) {
			snb.append("NULL");
			return;
		}

		snb.append('\'');
		appendEscaped(snb, str);
		snb.append('\'');
	}
}
