/*
 * Holds theme colours, dimensions and one flag as plain fields, each returned unchanged by its
 * Theme getter. The static defaults instance is created first and then filled by the static block.
 * The no-argument constructor leaves every field at 0 or false, and the copy constructor reads
 * every getter of another Theme once. There are no setters, so values change only through direct
 * field access inside this package.
 */
package app.ui.style;

public class DefaultTheme implements Theme {

	/**
	 * Colours are ARGB ints; a 0 in one of them makes ViewStyler.createColorDrawable return null
	 * instead of a drawable.
	 */
	private int primaryColor, secondaryColor, listBackgroundColor, textColor, listTextColor;
	/**
	 * When true, ViewStyler.scaleDimension uses the dimensions below as raw pixels instead of
	 * passing them to DisplayUtils.dpToPx.
	 */
	private boolean noDefaults;
	private int minWidth, minHeight, margin, textSize, smallTextSize, firstLineTextSize,
				cornerRadius, strokeWidth;
	
	/**
	 * Shared package-private instance whose fields hold 0 until the static block below has run.
	 */
	final static DefaultTheme defaults = new DefaultTheme();
	
	static {
		defaults.primaryColor = 0xFFD9D9D9; 
        defaults.secondaryColor = 0xFFB3B3B3;
        
        defaults.listBackgroundColor = 0xFFFFFFFF;
        defaults.textColor = 0xFF000000;
        defaults.listTextColor = 0xFF000000;
        
        defaults.noDefaults = false;
        
        defaults.minWidth = 80;
        // ViewStyler uses this value as a base height (scaleH and square tags).
        defaults.minHeight = 60;
        defaults.margin = 0;
        defaults.textSize = 14;
        defaults.smallTextSize = 14;
        defaults.firstLineTextSize = 9;

        
        // ButtonDrawables rounds the corners of button backgrounds with this radius.
        defaults.cornerRadius = 20;
        defaults.strokeWidth = 6;
	}
	
	public DefaultTheme() {
	
	}

	/**
	 * Copies each value at construction time, so later changes in the source theme are not seen
	 * here.
	 */
	public DefaultTheme(Theme theme) {
		primaryColor = theme.getPrimaryColor();
		secondaryColor = theme.getSecondaryColor();
		listBackgroundColor = theme.getListBackgroundColor();
		textColor = theme.getTextColor();
		listTextColor = theme.getListTextColor();
        
		noDefaults = theme.isNoDefaults();
        
        minWidth = theme.getMinWidth();
        minHeight = theme.getMinHeight();
        margin = theme.getMargin();
        textSize = theme.getTextSize();
        smallTextSize = theme.getSmallTextSize();
        firstLineTextSize = theme.getFirstLineTextSize();
        
        cornerRadius =  theme.getCornerRadius();
        strokeWidth = theme.getStrokeWidth();
	}

	@Override
	public int getMinHeight() {
		return minHeight;
	}

	@Override
	public int getPrimaryColor() {
		return primaryColor;
	}

	@Override
	public int getSecondaryColor() {
		return secondaryColor;
	}

	@Override
	public int getMargin() {
		return margin;
	}

	@Override
	public int getTextSize() {
		return textSize;
	}
	
	@Override
	public int getStrokeWidth() {
		return strokeWidth;
	}

	@Override
	public int getListBackgroundColor() {
		return listBackgroundColor;
	}

	@Override
	public int getTextColor() {
		return textColor;
	}

	@Override
	public int getMinWidth() {
		return minWidth;
	}

	@Override
	public int getListTextColor() {
		return listTextColor;
	}

	@Override
	public int getSmallTextSize() {
		return smallTextSize;
	}

	@Override
	public int getCornerRadius() {
		return cornerRadius;
	}

	@Override
	public int getFirstLineTextSize() {
		return firstLineTextSize;
	}

	@Override
	public boolean isNoDefaults() {
		return noDefaults;
	}
}
