/*
 * Resolves string resource ids through AppContext's Application, which init must set first.
 */
package app.ui;

public class ResourceStrings {

	public static String getString(int code) {
		return AppContext.getApp().getString(code);
	}
}
