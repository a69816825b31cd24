/*
 * Checks where ButtonDrawables places its icon for every ScaleMode, using a canvas subclass that
 * records the destination rectangle of the bitmap draw instead of drawing. A 40x10 and a 10x40
 * icon are each placed in a 112x62 button, and each result is compared with a hand-worked
 * rectangle.
 */
package app.ui.style;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.DisplayUtils;

@RunWith(RobolectricTestRunner.class)
public class ButtonDrawablesTest {

    private static RectF placedIcon(Bitmap icon, ScaleMode mode) {
        final RectF[] placed = new RectF[1];
        // Only the four-argument drawBitmap is overridden; if the drawable draws the icon through
        // another overload, placed stays null and the comparison fails.
        Canvas canvas = new Canvas(Bitmap.createBitmap(112, 62, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                placed[0] = new RectF(dst);
            }
        };
        Drawable drawable = ButtonDrawables.create(icon, mode);
        drawable.setBounds(0, 0, 112, 62);
        drawable.draw(canvas);
        return placed[0];
    }

    @Test
    public void eachScaleModePlacesTheIconAsItSays() {
        // inside a 6 px outline the icon area is (6,6)-(106,56): 100 x 50, centred at (56,31)
        assertEquals(6, DisplayUtils.dpToPx(Theme.DEFAULT.getStrokeWidth()));
        Bitmap wide = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        Bitmap tall = Bitmap.createBitmap(10, 40, Bitmap.Config.ARGB_8888);
        // For the wide icon in the 100x50 area, FIT_BOTH scales by min(100/40, 50/10) = 2.5 to
        // 100x25, spanning y 18.5 to 43.5 around 31. FIT_HEIGHT scales by 5 to 200x50, so x runs
        // from 56-100 = -44 to 156. FIT_WIDTH on the tall icon scales by 10 to 100x400, so y runs
        // from 31-200 = -169 to 231.
        Object[][] cases = {
                {ScaleMode.DO_NOT_SCALE, new RectF(36, 26, 76, 36), new RectF(51, 11, 61, 51)},
                {ScaleMode.FIT_BOTH, new RectF(6, 18.5f, 106, 43.5f), new RectF(49.75f, 6, 62.25f, 56)},
                {ScaleMode.FIT_HEIGHT, new RectF(-44, 6, 156, 56), new RectF(49.75f, 6, 62.25f, 56)},
                {ScaleMode.FIT_WIDTH, new RectF(6, 18.5f, 106, 43.5f), new RectF(6, -169, 106, 231)},
                {ScaleMode.STRETCH, new RectF(6, 6, 106, 56), new RectF(6, 6, 106, 56)},
        };
        // Every ScaleMode needs a row here, so adding a mode fails this test until its placement
        // is written down.
        assertEquals(ScaleMode.values().length, cases.length);
        for (Object[] c : cases) {
            ScaleMode mode = (ScaleMode) c[0];
            assertEquals(mode + " wide", c[1], placedIcon(wide, mode));
            assertEquals(mode + " tall", c[2], placedIcon(tall, mode));
        }
    }
}
