/*
 * Paints a key background in layers on a canvas inset from the key's bounds: an optional tinted
 * gradient and shade, the base colour, a dark layer while pressed, a clipped overlay gradient and
 * a stroked outline. The constructor picks the corner radius by key type, and updateShapes
 * rebuilds the shapes, overlay and gradient for the current width and height, so it has to run
 * before draw uses them. Keys that are neither FUNCTION nor CALCULATOR keep radius 0 and get
 * square corners.
 */
package app.ui.style;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;

import app.ui.DisplayUtils;

public class KeyBackgroundView extends KeyBase {
	KeyType type;
	boolean pressed;
	private static final int functionRadius = DisplayUtils.dpToPx(10.0);
	private static final int inset = DisplayUtils.dpToPx(2.0);
	public static final int strokeWidth = DisplayUtils.dpToPx(2.0);
	int radius;

	LinearGradient shader;

	Shape fillShape;
	Shape strokeShape;

	public KeyBackgroundView(KeyType type, boolean pressed) {
		this.type = type;
		this.pressed = pressed;

		if (type == KeyType.FUNCTION) {
			radius = functionRadius;
		} else if (type == KeyType.CALCULATOR) {
			radius = Math.max(width, height);
		}

		// The array holds an x and a y radius for each of the four corners; both shapes share it
		// and differ only in the size set by updateShapes.
		fillShape = new RoundRectShape(
				new float[]{radius, radius, radius, radius, radius, radius, radius, radius},
				null, null);
		strokeShape = new RoundRectShape(
				new float[]{radius, radius, radius, radius, radius, radius, radius, radius},
				null, null);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();

		canvas.translate(inset, inset);

		canvas.clipRect(0, 0, width - inset * 2, height - inset * 2);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);

		// With SRC_IN the filter replaces a layer's colour by tintColor and keeps only the paint's
		// alpha, so the shade layers drawn with it come out in the tint colour.
		PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		//draw shadow
		if ((color&~0xFFFFFF) != 0xFF000000) {
			// These two layers are drawn only when the colour's alpha byte is not 0xFF, so they
			// show only beneath a base colour that is not fully opaque.
			paint.setColorFilter(colorFilter);
			paint.setShader(shader);
			fillShape.draw(canvas, paint);
			paint.setShader(null);
			paint.setColorFilter(null);
			// draw shadow
			paint.setColorFilter(colorFilter);
			paint.setColor(0x11000000);
			fillShape.draw(canvas, paint);
			paint.setColorFilter(null);
		}

		//draw bg
		paint.setColor(color);
		fillShape.draw(canvas, paint);
		
		// highlight
		if (pressed) {
			paint.setColorFilter(colorFilter);
			paint.setColor(0x66000000);
			fillShape.draw(canvas, paint);
			paint.setColorFilter(null);
		}
		
        if (overlay != null) {
            canvas.save();
            canvas.clipRect(overlayBounds);

            paint.setColor(0xFFFFFFFF);

            //paint gradient
            paint.setShader(overlayShader);
            fillShape.draw(canvas, paint);
            paint.setShader(null);
            canvas.restore();
        }
			
		canvas.restore();

		// draw outline
		canvas.save();
		// A stroke is centred on the shape edge, so shifting by half its width, together with the
		// smaller strokeShape from updateShapes, keeps the outline inside the inset area.
		canvas.translate(strokeWidth / 2 + inset, strokeWidth / 2 + inset);
		paint.setColorFilter(colorFilter);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(strokeWidth);
		paint.setColor(pressed ? 0x40000000 : 0x25000000);
		strokeShape.draw(canvas, paint);

		paint.setColorFilter(null);
		canvas.restore();
	}

	@Override
	protected void updateShapes() {
		if (type == KeyType.CALCULATOR) {
			radius = Math.min(width, height);

			fillShape = new RoundRectShape(
					new float[]{radius, radius, radius, radius, radius, radius, radius, radius},
					null, null);
			strokeShape = new RoundRectShape(
					new float[]{radius, radius, radius, radius, radius, radius, radius, radius},
					null, null);
		}

		fillShape.resize(width - inset * 2, height - inset * 2);
		strokeShape.resize(width - inset * 2 - strokeWidth, height - inset * 2 - strokeWidth);

        updateOverlay(width - inset * 2, height - inset * 2);

		shader = new LinearGradient(0, 0, 0, height, new int[]{
				0x22000000,
				0x11000000,
				0x11000000
		}, new float[]{
				0F,
				0.2F,
				1F
		}, Shader.TileMode.CLAMP);
	}
}
