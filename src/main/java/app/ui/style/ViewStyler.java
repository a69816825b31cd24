/*
 * Styles Android view trees from the app theme. applyStyle reads a view's space-separated String
 * tag for background keywords, styles all children first, then sends the view to one per-type
 * styler chosen by an ordered chain of type checks. Each styler splits the tag again for its own
 * keywords and sets colours, text sizes, padding and layout sizes from settings, a copy of
 * Theme.DEFAULT taken when the class loads. Theme dimensions pass through scaleDimension before
 * use, and button backgrounds come from ButtonDrawables, CalculatorDrawables or drawable
 * resources.
 */
package app.ui.style;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.DrawableCompat;

import app.R;
import app.ui.AppContext;
import app.ui.DisplayUtils;
import app.ui.ObjectUtils;
import app.ui.Parser;
import app.ui.ViewLayouts;

import org.apache.commons.lang3.StringUtils;

import java.lang.reflect.Field;

public class ViewStyler {
	/**
	 * A copy of Theme.DEFAULT made when the class loads; every styler below reads it and
	 * getSettings returns this same object.
	 */
	private static Theme settings;

	static {
		settings = new DefaultTheme(Theme.DEFAULT);
	}
	
	private static ColorDrawable createColorDrawable(int color) {
		// A zero colour yields null, so setBackgroundDrawable removes the background instead of
		// painting one.
		if (color == 0) {
			return null;
		} else {
			return new ColorDrawable(color);
		}
	}
	
	public static Drawable getActivatedDrawable() {
		return ContextCompat.getDrawable(AppContext.getApp(),
			R.drawable.est_boton_activado
			);
	}
	
	public static Drawable getDefaultButtonDrawable() {
		return ButtonDrawables.createDefault();
	}
	
	public static Drawable getTwoColorDrawable(int fillColor, int outlineColor) {
		return ButtonDrawables.create(fillColor, outlineColor, null, ScaleMode.FIT_BOTH);
	}
	
	public static Drawable getCalculatorDrawable() {
		return CalculatorDrawables.create();
	}

	public static ColorDrawable getListBackground() {
		return createColorDrawable(settings.getListBackgroundColor());
	}
	
	public static ColorDrawable getPrimaryBackground() {
		return createColorDrawable(settings.getPrimaryColor());
	}

	public static ColorDrawable getSecondaryBackground() {
		return createColorDrawable(settings.getSecondaryColor());
	}

	public static ColorDrawable getListTextColorBackground() {
		return createColorDrawable(settings.getListTextColor());
	}
	
	public static ColorDrawable getTextColorBackground() {
		return createColorDrawable(settings.getTextColor());
	}

	public static Drawable getHeldButtonDrawable() {
		return ContextCompat.getDrawable(AppContext.getApp(),
			R.drawable.est_boton_empujado
			);
	}

	public static Drawable getSaveButtonDrawable() {
		return getTwoColorDrawable(0xFF6400FF, 0xFFFFFFFF);
	}
	
	private static int measureTextWidth(TextView textView, String text) {
		// Copies the view's paint so typeface and flags match, then sets the size explicitly; the
		// width is rounded up, e.g. 41.2 becomes 42, so the text is not cut off.
		Paint textPaint = new Paint();
		textPaint.set(textView.getPaint());
		textPaint.setTextSize(textView.getTextSize());
		
		return (int)Math.ceil(textPaint.measureText(text));
	}
	
	public static Theme getSettings() {
		return settings;
	}

	private static int scaleDimension(int dimension) {
		// With noDefaults set, theme dimensions count as raw pixels, e.g. textSize 14 gives 14 px;
		// otherwise the value goes through DisplayUtils.dpToPx.
		if (settings.isNoDefaults()) {
			return dimension;
		} else {
			return DisplayUtils.dpToPx(dimension);
		}
	}
	
	/**
	 * Applies the app's style to all children of the activity's root view.
	 */
	public static void applyToActivity(Activity activity) {
		// android.R.id.content is the frame that holds the window's content layout, so the frame
		// and its whole subtree are styled.
		applyStyle(activity.getWindow().getDecorView().findViewById(android.R.id.content));
	}
	
	/**
	 * Applies the app's style to all children of the root view of a dialog.
	 */
	public static void applyToDialog(Dialog dialog) {
		applyStyle(dialog.getWindow().getDecorView().findViewById(android.R.id.content));
	}

	// Applies the app's style to all views in a group, recursively.
	public static void applyToChildren(ViewGroup viewGroup) {
		int childCount = viewGroup.getChildCount();
		for(int i = 0; i < childCount; i++) {
	        applyStyle(viewGroup.getChildAt(i));
		}
	}
	
	private static void styleButton(Button button) {
		int textColor = settings.getTextColor();
		// Each skip flag keeps the button's current value for that property instead of the theme
		// default.
		boolean skipBackground = false, skipTextSize = false,
				skipPadding = false, skipTextColor = false;
		
		double scale = 1.0;
	
		boolean useWidthMargin = false;
		// Zero means unset; only values above 0 change the layout, and an unparsable scaleW= or
		// scaleH= value falls back to 1.0.
		double scaleWidth = 0.0, scaleHeight = 0.0;
		boolean forceSquare = false;
		
		
		Integer customBackgroundColor = null;
		Integer customTextColor = null;
		
		
		if (button.getTag() instanceof String) {
			// Tags are read left to right and later ones override flags set by earlier ones; e.g.
			// "noDefaults primaryButton" restores the default background but still skips text size
			// and padding.
			String[] tags = ((String)button.getTag()).split(" ");
			
			for (String tag : tags) {
				if (tag.equals("noDefaults")) {
					skipBackground = true;
					skipTextSize = true;
					skipPadding = true;
				}
				if (tag.equals("noDefaultBg")) skipBackground = true;
				if (tag.equals("noDefaultTextSize")) skipTextSize = true;
				if (tag.equals("noDefaultTextColor")) skipTextColor = true;
				if (tag.equals("noDefaultPadding")) skipPadding = true;
				
				if (tag.equals("useThemeMargin")) useWidthMargin = true;
				
				if (tag.equals("primaryButton")) {
					skipBackground = false;
				}
				
				if (tag.equals("calculatorButton")) {
					// Backgrounds set inside the loop stay, because skipBackground stops the
					// default background from replacing them later.
					button.setBackgroundDrawable(getCalculatorDrawable());
					skipBackground = true;
				}
				
				if (tag.equals("heldButton")) {
					button.setBackgroundDrawable(getHeldButtonDrawable());
					skipBackground = true;
				}
				
				if (tag.equals("activatedButton")) {
					button.setBackgroundDrawable(getActivatedDrawable());
					skipBackground = true;
				}
				
				if (tag.equals("saveButton")) {
					button.setBackgroundDrawable(getSaveButtonDrawable());
					// A textColor= tag still overrides this white, because customTextColor is
					// applied after the loop.
					textColor = 0xFFFFFFFF;
					skipBackground = true;
				}
				
				//scale
				if (tag.startsWith("scale=")) {
					// scale= re-enables text sizing even after noDefaults; e.g. "scale=1.5" with
					// textSize 14 gives 1.5 times scaleDimension(14). An unparsable value gives
					// 1.0.
					scale = Parser.parseDoubleOr(tag.substring(tag.indexOf('=') + 1), 1.0);
					skipTextSize = false;
				}
				
				if (tag.startsWith("scaleW=")) {
					// E.g. scaleW=2 with minWidth 80 later sets the width to
					// round(scaleDimension(80) * 2).
					scaleWidth = Parser.parseDoubleOr(tag.substring(tag.indexOf('=') + 1), 1.0);
				}

				if (tag.startsWith("scaleH=")) {
					scaleHeight = Parser.parseDoubleOr(tag.substring(tag.indexOf('=') + 1), 1.0);
				}
				
				//square
				if (tag.startsWith("square")) {
					// Matched by prefix, so any tag starting with square turns this on.
					forceSquare = true;
				}
				
				//background color
				if (tag.startsWith("bgColor=")) {
					customBackgroundColor = Parser.parseColor(tag.substring(tag.indexOf('=') + 1));
				}
				
				//text color
				if (tag.startsWith("textColor=")) {
					customTextColor = Parser.parseColor(tag.substring(tag.indexOf('=') + 1));
				}
				
				if (tag.equals("bigSmallText")) {
					// Splits at the first newline only; text without one is left alone and normal
					// text sizing still applies.
					String[] parts1 = button.getText().toString().split("\n", 2);
					if (parts1.length == 2) {
						// Removing the transformation method makes the button show the spanned
						// text exactly as set.
						button.setTransformationMethod(null);

						// The whole text gets the main size first; the span below then resizes
						// just the first line, e.g. 9 against 14 with the defaults, both
						// multiplied by scale.
						button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(scaleDimension(settings.getTextSize()) * scale));
						
						String text = parts1[0] + "\n" + parts1[1];
						SpannableString s = new SpannableString(text);
						s.setSpan(
								new AbsoluteSizeSpan(
										(int)Math.round(scaleDimension(settings.getFirstLineTextSize()) * scale)
										), 
								0, 
								parts1[0].length(), 
								Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						button.setText(s);
						
						// A scale= tag placed after bigSmallText clears skipTextSize again, so the
						// whole text is then resized with the new scale while the span keeps the
						// old one.
						skipTextSize = true;
					}
				}
			}
		}
		
		if (!skipBackground) {
			Drawable background = null;
			// Without a bgColor or textColor tag the default drawable is used; otherwise a missing
			// background colour becomes 0 (transparent) and a missing text colour becomes the
			// theme text colour.
			if (customBackgroundColor == null && customTextColor == null) {
				background = getDefaultButtonDrawable();
			} else {
				background = getTwoColorDrawable(
								ObjectUtils.firstNonNull(customBackgroundColor, 0x0),
								ObjectUtils.firstNonNull(customTextColor, settings.getTextColor()));
			}
			
			button.setBackgroundDrawable(background);
		}
		
		// A custom text colour wins over the theme colour, saveButton and noDefaultTextColor.
		if (customTextColor != null) {
			textColor = customTextColor;
			button.setTextColor(textColor);
		} else if (!skipTextColor) {
			button.setTextColor(textColor);
		}
		
		if (!skipTextSize) 
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(scaleDimension(settings.getTextSize()) * scale));
		
		// Fixed padding of 7 dp left and right and 2 dp top and bottom.
		if (!skipPadding) 
			button.setPadding(DisplayUtils.dpToPx(7.0), DisplayUtils.dpToPx(2.0), DisplayUtils.dpToPx(7.0), DisplayUtils.dpToPx(2.0));
		
		if (useWidthMargin) 
			ViewLayouts.setViewMargins(button, scaleDimension(settings.getMargin()), scaleDimension(settings.getMargin()), scaleDimension(settings.getMargin()), scaleDimension(settings.getMargin()));
		
		if (scaleWidth > 0.0) {
			ViewLayouts.setViewWidth(button, (int)Math.round(scaleDimension(settings.getMinWidth()) * scaleWidth));
		}
		
		if (scaleHeight > 0.0) {
			ViewLayouts.setViewHeight(button, (int)Math.round(scaleDimension(settings.getMinHeight()) * scaleHeight));
		}
		
		// Makes the button square: with scaleH the width copies the scaled height; otherwise the
		// height copies the scaleW width or, failing that, the current layout width.
		if (forceSquare) {
			if (scaleHeight > 0.0) {
				ViewLayouts.setViewWidth(button, (int)Math.round(scaleDimension(settings.getMinHeight()) * scaleHeight));
			} else {
				int size = 0;
				if (scaleWidth > 0.0) {
					size = (int)Math.round(scaleDimension(settings.getMinWidth()) * scaleWidth);
				} else {
					ViewGroup.LayoutParams par = button.getLayoutParams();
					size = par.width;
					// Zero or negative widths are no width or the MATCH_PARENT and WRAP_CONTENT
					// constants, so they can't be copied to the height.
					if (size <= 0) {
						// no fixed width: make the width match a fixed height instead
						if (par.height > 0) {
							ViewLayouts.setViewWidth(button, par.height);
						}
						return;
					}
				}
				
				ViewLayouts.setViewHeight(button, size);
			}
		}
	}

	private static void styleCheckBox(CheckBox checkBox) {
		boolean skipBackground = false, skipTextColor = false;
		
		if (checkBox.getTag() instanceof String) {
			String[] tags = ((String)checkBox.getTag()).split(" ");
			
			// Later tags override earlier ones, so primaryTextColor after noDefaults brings back
			// the theme text colour.
			for (String tag : tags) {
				if (tag.equals("noDefaults")) {
					skipBackground = true;
					skipTextColor = true;
				}
				
				if (tag.equals("noDefaultBg")) skipBackground = true;
				if (tag.equals("noDefaultTextColor")) skipTextColor = true;
				if (tag.equals("primaryTextColor")) skipTextColor = false;
				
				if (tag.equals("listTextColor")) {
					// Applied at once and then kept from being replaced by the theme colour below.
					checkBox.setTextColor(settings.getListTextColor());
					skipTextColor = true;
				}
			}
		}
		
		if (!skipTextColor) checkBox.setTextColor(settings.getTextColor());
		
		if (!skipBackground) {
			try {
				// The tint is taken from the text colour set just above, so this step must follow
				// it; mutate keeps the tint off other drawables sharing the same state, and any
				// failure leaves the existing button drawable.
				Drawable buttonDrawable = ContextCompat.getDrawable(checkBox.getContext(), R.drawable.btn_check_material);
				buttonDrawable = DrawableCompat.wrap(buttonDrawable);
				DrawableCompat.setTint(buttonDrawable.mutate(), checkBox.getTextColors().getDefaultColor());
				checkBox.setButtonDrawable(buttonDrawable);
			} catch (Throwable e) {
				// ignore
			}
		}
	}
	
	public static void applyStyle(View view) {
		// Only the Spinner and ListView stylers take this flag; the Button, CheckBox, RadioButton
		// and EditText stylers check noDefaultBg in the tag themselves.
		boolean skipBg = false;
		
		// NOTE: Here we apply styles to specific elements that should be treated differently from their direct superclasses.
		//       We should be careful in adding new cases, because specific style phases aren't "inherited" because of returns and mutually exclusive inheritance.
		
		if (view.getTag() instanceof String) {
			String[] tags = ((String)view.getTag()).split(" ");
			
			for (String tag : tags) {
				if (tag.equals("noDefaultBg")) 
					skipBg = true;
				
				if (tag.equals("primaryBg")) {
					view.setBackgroundDrawable(getPrimaryBackground());
					skipBg = true;
				}
				
				if (tag.equals("secondaryBg")) {
					view.setBackgroundDrawable(getSecondaryBackground());
					skipBg = true;
				}
				
				if (tag.equals("listBg")) {
					view.setBackgroundDrawable(getListBackground());
					skipBg = true;
				}
				
				if (tag.equals("textColorBg") || tag.equals("primaryTextColorBg")) {
					view.setBackgroundDrawable(getTextColorBackground());
					skipBg = true;
				}
				
				if (tag.equals("listTextColorBg")) {
					view.setBackgroundDrawable(getListTextColorBackground());
					skipBg = true;
				}
			}
		}
		
		if (view instanceof ViewGroup) {
			// Children are styled before the view itself; Spinner, ListView and LinearLayout are
			// ViewGroups and so get this pass too.
			applyToChildren((ViewGroup)view);
		}
			
		// CheckBox and RadioButton are Button subclasses, so they are excluded here to reach their
		// own stylers; the first matching branch returns, so no view gets two stylers.
		if (view instanceof Button && !(view instanceof CheckBox) && !(view instanceof RadioButton)) {
			styleButton((Button)view);
			return;
		}
			
		if (view instanceof CheckBox) {
			styleCheckBox((CheckBox)view);
			return;
		}
		
		if (view instanceof RadioButton) {
			styleRadioButton((RadioButton)view);
			return;
		}
		
		// EditText extends TextView, so it must be tested before the TextView branch.
		if (view instanceof EditText) {
			styleEditText((EditText)view);
			return;
		}
		
		if (view instanceof TextView) {
			styleTextView((TextView)view);
			return;
		}
		
		if (view instanceof Spinner) {
			styleSpinner((Spinner)view, skipBg);
			return;
		}
		
		if (view instanceof LinearLayout) {
			styleLinearLayout((LinearLayout)view);
			return;
		}
		
		if (view instanceof ListView) {
			styleListView((ListView)view, skipBg);
			return;
		}
	}

	private static void styleEditText(EditText editText) {
		boolean skipBg = false;
		
		if (editText.getTag() instanceof String) {
			String[] tags = ((String)editText.getTag()).split(" ");
			
			for (String tag : tags) {
				// Only noDefaultBg matters here; the other tags are handled by styleTextView
				// afterwards.
				if (tag.equals("noDefaultBg")) skipBg = true;
			}
		}
		
		if (!skipBg) {
			editText.setBackgroundDrawable(ContextCompat.getDrawable(editText.getContext(), android.R.drawable.edit_text));
			try {
				// Sets TextView's private mCursorDrawableRes field to 0 through reflection; if the
				// field is missing or can't be accessed, the exception is ignored and the cursor
				// keeps its drawable.
				Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
				f.setAccessible(true); 
				f.set(editText, 0); 
			} catch (Throwable e) {
				// ignore
			}
		}
		
		// Text colour and size rules from the tag then apply to the edit text as to any text view.
		styleTextView(editText);
	}

	private static void styleLinearLayout(LinearLayout linearLayout) {
		if (linearLayout.getTag() instanceof String) {
			String[] tags = ((String)linearLayout.getTag()).split(" ");
			
			for (String tag : tags) {
			}
		}
	}

	private static void styleListView(ListView listView, boolean skipBg) {
		double dividerHeight = 0.0;
		
		if (listView.getTag() instanceof String) {
			String[] tags = ((String)listView.getTag()).split(" ");
			
			for (String tag : tags) {
				if (tag.startsWith("dividerHeight=")) {
					dividerHeight = Parser.parseDoubleOrNull(tag.substring(tag.indexOf('=') + 1));
				}
			}
		}
		
		if(!skipBg) {
			listView.setBackgroundDrawable(getListBackground());
		}
		
		if (dividerHeight > 0.0) {
			// Blending 30% of the list text colour into transparent scales its alpha and channels
			// to about 30%, e.g. opaque black gives alpha 0x4C.
			listView.setDivider(new ColorDrawable(ColorUtils.blendARGB(Color.TRANSPARENT, settings.getListTextColor(), 0.3f)));
			listView.setDividerHeight(DisplayUtils.dpToPx(dividerHeight));
		}
	}

	private static void styleRadioButton(RadioButton radioButton) {
		boolean skipBackground = false, skipTextColor = false;
		
		if (radioButton.getTag() instanceof String) {
			String[] tags = ((String)radioButton.getTag()).split(" ");
			
			for (String tag : tags) {
				if (tag.equals("noDefaults")) {
					skipBackground = true;
					skipTextColor = true;
				}
				
				if (tag.equals("noDefaultBg")) skipBackground = true;
				if (tag.equals("noDefaultTextColor")) skipTextColor = true;
				if (tag.equals("primaryTextColor")) skipTextColor = false;
				
				if (tag.equals("listTextColor")) {
					radioButton.setTextColor(settings.getListTextColor());
					skipTextColor = true;
				}
			}
		}
		
		if (!skipTextColor) radioButton.setTextColor(settings.getTextColor());
		
		if (!skipBackground) {
			// Same tinting as for check boxes, taken from the text colour set just above, but
			// without a surrounding catch.
			Drawable buttonDrawable = ContextCompat.getDrawable(radioButton.getContext(), android.R.drawable.btn_radio);
			buttonDrawable = DrawableCompat.wrap(buttonDrawable);
			DrawableCompat.setTint(buttonDrawable.mutate(), radioButton.getTextColors().getDefaultColor());
			radioButton.setButtonDrawable(buttonDrawable);
		}
		
		ViewLayouts.fixRadioPadding(radioButton);
	}

	private static void styleSpinner(Spinner spinner, boolean skipBg) {
		if (spinner.getTag() instanceof String) {
			String[] tags = ((String)spinner.getTag()).split(" ");
			
			for (String tag : tags) {
			}
		}
		
		if (!skipBg) {
			// Uses the platform dropdown drawable unless applyStyle saw noDefaultBg or already set
			// a themed background from the tag.
			spinner.setBackgroundDrawable(ContextCompat.getDrawable(spinner.getContext(), android.R.drawable.btn_dropdown));
		}
	}

	private static void styleTextView(TextView textView) {
		double fontSizeScale = 1.0;
		boolean skipTextColor = false, skipTextSize = false;
		
		boolean useSmallTextSize = false, useListTextColor = false;
		
		boolean adjustWidthToText = false, adjustHeightToText = false;
		String autoSizeText = null;
		
		if (textView.getTag() instanceof String) {
			String[] tags = ((String)textView.getTag()).split(" ");
			
			// Later tags override earlier ones; listText turns on both the small size and the list
			// colour but, unlike listTextColor and listTextSize, does not undo noDefaults.
			for (String tag : tags) {
				if (tag.equals("noDefaults")) {
					skipTextColor = true;
					skipTextSize = true;
				}
				
				if (tag.equals("noDefaultTextColor")) skipTextColor = true;
				if (tag.equals("noDefaultTextSize")) skipTextSize = true;
				
				if (tag.equals("primaryTextColor")) {
					skipTextColor = false;
					useListTextColor = false;
				}
				if (tag.equals("listText")) {
					useSmallTextSize = true;
					useListTextColor = true;
				}
				if (tag.equals("listTextColor")) {
					skipTextColor = false;
					useListTextColor = true;
				}
				if (tag.equals("listTextSize")) {
					skipTextSize = false;
					useSmallTextSize = true;
				}
				
				if (tag.startsWith("scale=")) {
					fontSizeScale = Parser.parseDoubleOr(tag.substring(tag.indexOf('=') + 1), 1.0);
					skipTextSize = false;
				}
				
				if (tag.startsWith("autoSizeForText")) {
					// Without '=', the view's own text is measured in both directions.
					if (tag.indexOf('=') < 0) {
						autoSizeText = textView.getText().toString();
						adjustWidthToText = true;
						adjustHeightToText = true;
					} else {
						// E.g. autoSizeForText=W,5 sizes only the width, to fit AAAAA; with no
						// comma the view's text is used, and an empty or unparsable count gives an
						// empty string.
						String[] parts1 = tag.substring(tag.indexOf('=') + 1).split(",", 2);
						
						autoSizeText = (parts1.length == 2 ? StringUtils.repeat('A', Parser.parseIntOr(parts1[1], 0)) : textView.getText().toString());
						adjustWidthToText = parts1[0].contains("W");
						adjustHeightToText = parts1[0].contains("H");
					}
				}
			}
		}
		
		if (!skipTextColor) textView.setTextColor(useListTextColor ? settings.getListTextColor() : settings.getTextColor());
		// Picks smallTextSize for list text, else textSize, then multiplies by scale; e.g.
		// smallTextSize 14 with scale=0.5 gives half of scaleDimension(14).
		if (!skipTextSize) textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)((useSmallTextSize ? scaleDimension(settings.getSmallTextSize()) : scaleDimension(settings.getTextSize())) * fontSizeScale));
		
		if (adjustHeightToText) {
			// Runs after the size is set so the height matches it, rounded up to whole pixels.
			ViewLayouts.setViewHeight(textView, (int)Math.ceil(textView.getTextSize()));
		}
		
		if (adjustWidthToText) {
			// Measured with the text size just applied, using the chosen sample text.
			ViewLayouts.setViewWidth(textView, measureTextWidth(textView, autoSizeText));
		}
	}
}
