/*
 * Pins down SqlEscaper's quoting of strings and identifiers and its check for a second statement
 * in one query.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SqlEscaperTest {
    @Test
    public void quotesStringsAndIdentifiersAndGivesNullForNull() {
        // A quote, a newline and a backslash are each escaped with a backslash, and null becomes
        // the bare keyword NULL both when returned and when appended to a builder.
        assertEquals("'it\\'s\\n\\\\'", SqlEscaper.quoteString("it's\n\\"));
        assertEquals("NULL", SqlEscaper.quoteString(null));
        StringBuilder sb = new StringBuilder("VALUES (");
        SqlEscaper.appendQuotedString(sb, null);
        assertEquals("VALUES (NULL", sb.toString());
        // Identifiers are wrapped in backticks, with an inner backtick doubled.
        assertEquals("`a``b`", SqlEscaper.quoteIdentifier("a`b"));
    }

    @Test
    public void findsASecondStatementOnlyOutsideQuotes() {
        assertTrue(SqlEscaper.containsMultipleStatements("SELECT 1; SELECT 2"));
        // A semicolon followed only by whitespace, CRLF included, is not a second statement, nor
        // is one inside a quoted string or a backticked identifier.
        assertFalse(SqlEscaper.containsMultipleStatements("SELECT 1;\n "));
        assertFalse(SqlEscaper.containsMultipleStatements("SELECT ';x', `a;b`"));
        assertFalse(SqlEscaper.containsMultipleStatements("SELECT 1;\r\n"));
        assertFalse(SqlEscaper.containsMultipleStatements("SELECT " + SqlEscaper.quoteString("a';b")));
    }
}
