package app.ui.style;

/**
 * Colours and sizes that ViewStyler applies; DEFAULT holds the built-in values.
 */
public interface Theme {

	/**
	 * One shared instance: every user of DEFAULT sees the same object.
	 */
	Theme DEFAULT = DefaultTheme.defaults;

	int getMinHeight();

	int getPrimaryColor();

	int getSecondaryColor();

	int getMargin();

	int getTextSize();

	int getStrokeWidth();

	int getListBackgroundColor();

	int getTextColor();

	int getMinWidth();

	int getListTextColor();

	int getSmallTextSize();

	int getCornerRadius();

	int getFirstLineTextSize();

	boolean isNoDefaults();
}
