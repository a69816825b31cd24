package app.ui.style;

import app.res.ResourceIds;

/**
 * How ButtonDrawables places an icon inside a button; nameId is the string that names the mode.
 */
public enum ScaleMode {
	DO_NOT_SCALE(ResourceIds.imageModeDoNotScale),
	FIT_BOTH(ResourceIds.imageModeFitBoth),
	FIT_HEIGHT(ResourceIds.imageModeFitHeight),
	FIT_WIDTH(ResourceIds.imageModeFitWidth),
	STRETCH(ResourceIds.imageModeStretch);

	/**
	 * A resource id to look up, not the display text itself.
	 */
	public final int nameId;

	ScaleMode(int nameId) {
		this.nameId = nameId;
	}
}
