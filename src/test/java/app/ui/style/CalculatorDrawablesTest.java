/*
 * Renders the key from CalculatorDrawables into a real bitmap to check its fill colour, its round
 * shape and the darker shade it takes when pressed.
 */
package app.ui.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalculatorDrawablesTest {

    @Test
    public void keyDrawsRoundInThemeColourAndDarkerWhenPressed() {
        Drawable key = CalculatorDrawables.create();
        key.setBounds(0, 0, 80, 80);
        Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        key.draw(new Canvas(bitmap));
        // The centre must be exactly the theme's primary colour, while (6,6) lies about 48 px from
        // the centre (40,40), outside the 40 px radius.
        assertEquals(Theme.DEFAULT.getPrimaryColor(), bitmap.getPixel(40, 40));
        // a calculator key is round: its corners stay empty
        assertEquals(0, bitmap.getPixel(6, 6));

        key.setState(new int[]{android.R.attr.state_pressed});
        // The bitmap is cleared so the pressed draw is not blended over the first one; the red
        // channel must drop by more than 50 to count as darker.
        bitmap.eraseColor(0);
        key.draw(new Canvas(bitmap));
        int pressed = bitmap.getPixel(40, 40);
        assertTrue(Color.red(pressed) < Color.red(Theme.DEFAULT.getPrimaryColor()) - 50);
    }
}
