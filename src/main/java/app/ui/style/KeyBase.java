package app.ui.style;

import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Base of the key drawables: keeps the size, the fill and tint colours and the optional gloss
 * overlay, and asks the subclass to rebuild its shapes whenever the bounds change.
 */
public abstract class KeyBase extends Drawable {
	int width, height;

	int color = 0xFFFFFFFF;
	int tintColor = 0xFF000000;

	// Colour of a gloss over the upper half of the key, fading out downwards; null draws none.
	Integer overlay;
	Rect overlayBounds = new Rect();
	Shader overlayShader;

	@Override
	protected void onBoundsChange(Rect bounds) {
		width = bounds.width();
		height = bounds.height();
		updateShapes();
	}

	protected abstract void updateShapes();

	protected void updateOverlay(int overlayWidth, int overlayHeight) {
		// Only the top half gets the gloss; an odd height rounds down, e.g. a height of 41 gives a
		// 20-pixel overlay.
		overlayBounds.set(0, 0, overlayWidth, overlayHeight / 2);
		// An empty rect, such as a zero width or a height under 2, drops the shader just as a null
		// colour does.
		if (overlay == null || overlayBounds.isEmpty()) {
			overlayShader = null;
		} else {
			// Fades from the full overlay colour to the same RGB at zero alpha; CLAMP keeps that
			// transparent end colour below the overlay.
			overlayShader = new LinearGradient(0, 0, 0, overlayBounds.height(),
					overlay, overlay & 0x00FFFFFF, Shader.TileMode.CLAMP);
		}
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
