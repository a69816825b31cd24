package app.ui.style;

/**
 * Plain value holder for theme settings; the copy constructor takes a snapshot of another Theme.
 */
public class DefaultTheme implements Theme {

	private int primaryColor, secondaryColor, textColor, borderColor, highlightColor;
	private boolean noDefaults;
	private int minWidth, minHeight, marginStart, textSize, smallTextSize, padding,
				cornerRadius, strokeWidth;
	
	/**
	 * Built by the no-argument constructor and then filled in by the static block; every field is
	 * package-visible only through this class.
	 */
	final static DefaultTheme defaults = new DefaultTheme();
	
	static {
		defaults.primaryColor = 0xFFD9D9D9; 
        defaults.secondaryColor = 0xFFB3B3B3;
        
        defaults.textColor = 0xFFFFFFFF;
        defaults.borderColor = 0xFF000000;
        defaults.highlightColor = 0xFF000000;
        
        // Leaving this false makes ViewStyler treat the sizes below as dp and convert them to
        // pixels; true uses them as raw pixels.
        defaults.noDefaults = false;
        
        defaults.minWidth = 80;
        // ViewStyler uses this value as a base height (scaleH and square tags).
        defaults.minHeight = 60;
        defaults.marginStart = 0;
        defaults.textSize = 14;
        defaults.smallTextSize = 14;
        defaults.padding = 9;

        
        // ButtonDrawables rounds the corners of button backgrounds with this radius.
        defaults.cornerRadius = 20;
        defaults.strokeWidth = 6;
	}
	
	public DefaultTheme() {
	
	}

	/**
	 * Every getter is read once, so later changes to the source theme are not seen.
	 */
	public DefaultTheme(Theme theme) {
		primaryColor = theme.getPrimaryColor();
		secondaryColor = theme.getSecondaryColor();
		textColor = theme.getTextColor();
		borderColor = theme.getBorderColor();
		highlightColor = theme.getHighlightColor();
        
		noDefaults = theme.isNoDefaults();
        
        minWidth = theme.getMinWidth();
        minHeight = theme.getMinHeight();
        marginStart = theme.getMarginStart();
        textSize = theme.getTextSize();
        smallTextSize = theme.getSmallTextSize();
        padding = theme.getPadding();
        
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
	public int getMarginStart() {
		return marginStart;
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
	public int getTextColor() {
		return textColor;
	}

	@Override
	public int getBorderColor() {
		return borderColor;
	}

	@Override
	public int getMinWidth() {
		return minWidth;
	}

	@Override
	public int getHighlightColor() {
		return highlightColor;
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
	public int getPadding() {
		return padding;
	}

	@Override
	public boolean isNoDefaults() {
		return noDefaults;
	}
}
