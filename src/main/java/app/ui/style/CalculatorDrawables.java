package app.ui.style;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Background of calculator keys: a round key in the theme's primary colour, shaded while pressed.
 */
public class CalculatorDrawables {

	public static Drawable create() {
		StateListDrawable result = new StateListDrawable();
		// The pressed entry must precede the empty state set, which matches everything.
		result.addState(new int[]{android.R.attr.state_pressed}, createKey(true));
		result.addState(new int[]{}, createKey(false));
		return result;
	}

	private static KeyBackgroundView createKey(boolean pressed) {
		KeyBackgroundView key = new KeyBackgroundView(KeyType.CALCULATOR, pressed);
		// The colour is read once, when the key is created.
		key.color = ViewStyler.getSettings().getPrimaryColor();
		return key;
	}
}
