/*
 * Pins down how Parser turns text into colours and numbers, including the null or fallback result
 * for input it cannot read.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    @Test
    public void colourFormats() {
        // Surrounding spaces are trimmed and a six-digit hex value gets full alpha, while the
        // dollar form and the plain decimal are read in reversed byte order: $0000FF gives opaque
        // red and 255 gives opaque blue.
        assertEquals(0xFF112233, (int) Parser.parseColor(" #112233 "));
        assertEquals(0x80112233, (int) Parser.parseColor("#80112233"));
        assertEquals(0xFFFF0000, (int) Parser.parseColor("$0000FF"));
        assertEquals(0, (int) Parser.parseColor("N"));
        assertEquals(0xFF088A85, (int) Parser.parseColor("clTeal"));
        assertEquals(0xFF0000FF, (int) Parser.parseColor("255"));
        assertNull(Parser.parseColor("#zz"));
        assertNull(Parser.parseColor("rojo"));
    }

    @Test
    public void numbersWithFallbacks() {
        // A comma alone is taken as the decimal mark, but a string with both comma and point gives
        // the fallback 2; an int parse accepts 3.0 and gives the fallback 7 for 3.5.
        assertEquals(1.5, Parser.parseDoubleOr(" 1,5 ", 0), 0);
        assertEquals(2.0, Parser.parseDoubleOr("1,234.5", 2), 0);
        assertNull(Parser.parseDoubleOrNull("x"));
        assertEquals(3, Parser.parseIntOr("3.0", 0));
        assertEquals(7, Parser.parseIntOr("3.5", 7));
    }
}
