package app.ui.style;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import app.ui.DisplayUtils;

/**
 * Button backgrounds: a rounded fill with an outline, darker while pressed, with an optional icon
 * placed in a ScaleMode. The theme's corner radius and stroke width are in dp unless noDefaults.
 */
public class ButtonDrawables {

	public static Drawable createDefault() {
		Theme settings = ViewStyler.getSettings();
		return create(settings.getPrimaryColor(), settings.getTextColor(), null, ScaleMode.FIT_BOTH);
	}

	public static Drawable create(Bitmap icon, ScaleMode scaleMode) {
		Theme settings = ViewStyler.getSettings();
		return create(settings.getPrimaryColor(), settings.getTextColor(), icon, scaleMode);
	}

	public static Drawable create(int fillColor, int outlineColor, Bitmap icon, ScaleMode scaleMode) {
		StateListDrawable result = new StateListDrawable();
		// The pressed entry must come first. StateListDrawable uses the first matching entry, and
		// the empty state set matches every state, so in the other order the pressed look would
		// never show.
		result.addState(new int[]{android.R.attr.state_pressed},
				new ButtonDrawable(fillColor, outlineColor, icon, scaleMode, true));
		result.addState(new int[]{},
				new ButtonDrawable(fillColor, outlineColor, icon, scaleMode, false));
		return result;
	}

	/**
	 * With noDefaults the theme values are taken as pixels; otherwise they are dp converted for
	 * the display.
	 */
	private static int scaleDimension(int dimension) {
		if (ViewStyler.getSettings().isNoDefaults()) {
			return dimension;
		} else {
			return DisplayUtils.dpToPx(dimension);
		}
	}

	static class ButtonDrawable extends Drawable {
		final int fillColor, outlineColor;
		final Bitmap icon;
		final ScaleMode scaleMode;
		final boolean pressed;
		final int cornerRadius, strokeWidth;

		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		int alpha = 0xFF;

		ButtonDrawable(int fillColor, int outlineColor, Bitmap icon, ScaleMode scaleMode, boolean pressed) {
			this.fillColor = fillColor;
			this.outlineColor = outlineColor;
			this.icon = icon;
			this.scaleMode = scaleMode;
			this.pressed = pressed;
			// Read once here, so later theme changes don't reach existing drawables.
			cornerRadius = scaleDimension(ViewStyler.getSettings().getCornerRadius());
			strokeWidth = scaleDimension(ViewStyler.getSettings().getStrokeWidth());
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			RectF box = new RectF(bounds);

			// Reset on every draw, because the previous draw may have left the shared paint in
			// STROKE style.
			paint.setStyle(Paint.Style.FILL);
			setPaintColor(fillColor);
			canvas.drawRoundRect(box, cornerRadius, cornerRadius, paint);

			if (pressed) {
				// Translucent black laid over the fill darkens it: 0x33 is 51 of 255, about 20%.
				setPaintColor(0x33000000);
				canvas.drawRoundRect(box, cornerRadius, cornerRadius, paint);
			}

			// The icon goes inside the outline and never spills over it.
			RectF area = new RectF(box);
			area.inset(strokeWidth, strokeWidth);
			// A stroke of half the box or more leaves no area, so the icon is skipped.
			if (icon != null && area.width() > 0 && area.height() > 0) {
				canvas.save();
				canvas.clipRect(area);
				// Only the alpha affects the bitmap, so this sets it to the drawable's own alpha.
				setPaintColor(0xFF000000);
				canvas.drawBitmap(icon, null, placeIcon(area), paint);
				canvas.restore();
			}

			if (strokeWidth > 0) {
				// A stroke is centred on its path: half a stroke in keeps it inside the bounds.
				RectF outline = new RectF(box);
				outline.inset(strokeWidth / 2f, strokeWidth / 2f);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(strokeWidth);
				setPaintColor(outlineColor);
				canvas.drawRoundRect(outline, cornerRadius, cornerRadius, paint);
			}
		}

		/**
		 * The icon's rectangle, centred in the area: at its own size, scaled to fit whole, to the
		 * height, to the width (keeping its proportions), or stretched over the area.
		 */
		private RectF placeIcon(RectF area) {
			float w = icon.getWidth(), h = icon.getHeight();
			float scale;
			switch (scaleMode) {
				case FIT_BOTH:
					// The smaller ratio keeps the whole icon inside. For example, a 100x50 icon in
					// a 40x40 area scales by 0.4 to 40x20.
					scale = Math.min(area.width() / w, area.height() / h);
					break;
				case FIT_HEIGHT:
					scale = area.height() / h;
					break;
				case FIT_WIDTH:
					scale = area.width() / w;
					break;
				case STRETCH:
					return new RectF(area);
				default:
					// Other modes keep the icon's own pixel size, centred and clipped to the area.
					scale = 1f;
					break;
			}
			w *= scale;
			h *= scale;
			return new RectF(area.centerX() - w / 2, area.centerY() - h / 2,
					area.centerX() + w / 2, area.centerY() + h / 2);
		}

		private void setPaintColor(int color) {
			paint.setColor(color);
			// Combines the colour's alpha with the drawable's. For example, 0x80 at alpha 0x80
			// gives 128*128/255 = 64.
			paint.setAlpha(Color.alpha(color) * alpha / 0xFF);
		}

		@Override
		public void setAlpha(int alpha) {
			this.alpha = alpha;
			invalidateSelf();
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			paint.setColorFilter(colorFilter);
			invalidateSelf();
		}

		@Override
		public int getOpacity() {
			// Rounded corners and alpha leave pixels see-through.
			return PixelFormat.TRANSLUCENT;
		}
	}
}
