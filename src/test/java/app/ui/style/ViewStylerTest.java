/*
 * Checks how ViewStyler.applyStyle walks a layout and styles each child from the default Theme and
 * from the space-separated words in its tag. Untagged views take the theme's text colour, text
 * size and primary background. Tag words such as scaleW, scaleH, scale, bgColor, textColor,
 * primaryBg, square and bigSmallText override or extend those values. Button backgrounds are drawn
 * shapes, so centrePixel renders one and reads its colour.
 */
package app.ui.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.ui.DisplayUtils;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewStylerTest {

    /**
     * Draws the drawable into a fresh bitmap of the given size and returns the middle pixel, which
     * for a filled background is its fill colour.
     */
    static int centrePixel(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(width / 2, height / 2);
    }

    @Test
    public void applyStyleGivesThemedAndTaggedSizesAndColours() {
        LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
        Button plain = new Button(root.getContext());
        Button tagged = new Button(root.getContext());
        tagged.setTag("scaleW=1.5 scaleH=0.5 bgColor=#FF0000 textColor=#00FF00 scale=2");
        TextView text = new TextView(root.getContext());
        text.setTag("primaryBg scale=1.5");
        CheckBox check = new CheckBox(root.getContext());
        root.addView(plain);
        root.addView(tagged);
        root.addView(text);
        root.addView(check);

        ViewStyler.applyStyle(root);

        Theme theme = Theme.DEFAULT;
        assertEquals(theme.getTextColor(), plain.getCurrentTextColor());
        // Sizes are compared in pixels after dpToPx, with a small tolerance for float rounding.
        assertEquals(DisplayUtils.dpToPx(theme.getTextSize()), plain.getTextSize(), 0.01);
        assertEquals(theme.getPrimaryColor(), centrePixel(plain.getBackground(), 100, 40));

        // scaleW and scaleH multiply the theme's minimum width and height in pixels and the result
        // is rounded into the layout params; a 48 px minimum with scaleW=1.5, for instance, gives
        // 72.
        assertEquals(Math.round(DisplayUtils.dpToPx(theme.getMinWidth()) * 1.5), tagged.getLayoutParams().width);
        assertEquals(Math.round(DisplayUtils.dpToPx(theme.getMinHeight()) * 0.5), tagged.getLayoutParams().height);
        assertEquals(0xFF00FF00, tagged.getCurrentTextColor());
        assertEquals(DisplayUtils.dpToPx(theme.getTextSize()) * 2, tagged.getTextSize(), 0.01);
        assertEquals(0xFFFF0000, centrePixel(tagged.getBackground(), 100, 40));

        // primaryBg gives a plain ColorDrawable, unlike button backgrounds, and the tag's
        // scale=1.5 multiplies the theme text size.
        assertEquals(theme.getPrimaryColor(), ((ColorDrawable) text.getBackground()).getColor());
        assertEquals(DisplayUtils.dpToPx(theme.getTextSize()) * 1.5, text.getTextSize(), 0.01);
        assertEquals(theme.getTextColor(), text.getCurrentTextColor());

        assertEquals(theme.getTextColor(), check.getCurrentTextColor());
        // A check box keeps a button drawable after styling.
        assertNotNull(check.getButtonDrawable());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void bigSmallTextSquareAndRadioTakeTheirThemeValues() {
        LinearLayout root = new LinearLayout(RuntimeEnvironment.getApplication());
        Button bigSmall = new Button(root.getContext());
        bigSmall.setText("Total\n12,50");
        bigSmall.setTag("bigSmallText");
        Button square = new Button(root.getContext());
        square.setTag("square scaleW=1.5");
        RadioButton radio = new RadioButton(root.getContext());
        root.addView(bigSmall);
        root.addView(square);
        root.addView(radio);

        ViewStyler.applyStyle(root);

        Theme theme = Theme.DEFAULT;
        // bigSmallText leaves the view's own size at the theme text size and puts an
        // AbsoluteSizeSpan with the first-line size over the start of the text.
        assertEquals(DisplayUtils.dpToPx(theme.getTextSize()), bigSmall.getTextSize(), 0.01);
        AbsoluteSizeSpan first = ((Spanned) bigSmall.getText()).getSpans(0, 1, AbsoluteSizeSpan.class)[0];
        assertEquals(DisplayUtils.dpToPx(theme.getFirstLineTextSize()), first.getSize());
        // square must give equal width and height even with scaleW also in the tag.
        assertEquals(square.getLayoutParams().width, square.getLayoutParams().height);
        // Radio buttons get the platform btn_radio drawable, checked through the resource id
        // Robolectric recorded when it was created.
        assertEquals(android.R.drawable.btn_radio, shadowOf(radio.getButtonDrawable()).getCreatedFromResId());
    }
}
