package app.ui.style;

/**
 * Colours and sizes that ViewStyler applies; DEFAULT holds the built-in values.
 */
public interface Theme {

	Theme DEFAULT = DefaultTheme.defaults;

	int getMinHeight();

	int getPrimaryColor();

	int getSecondaryColor();

	int getMarginStart();

	int getTextSize();

	int getStrokeWidth();

	int getTextColor();

	int getBorderColor();

	int getMinWidth();

	int getHighlightColor();

	int getSmallTextSize();

	int getCornerRadius();

	int getPadding();

	boolean isNoDefaults();
}
