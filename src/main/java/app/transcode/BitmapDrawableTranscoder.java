/*
 * Wraps a Bitmap resource as a BitmapDrawable resource built with the given Resources.
 */
package app.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
	private final Resources resources;

	public BitmapDrawableTranscoder(Resources resources) {
		// A null Resources is rejected at construction rather than at the first transcode.
		this.resources = Preconditions.checkNotNull(resources);
	}

	@Override
	public Resource<BitmapDrawable> transcode(Resource<Bitmap> toTranscode, Options options) {
		// The returned resource wraps toTranscode and creates the drawable only when it is
		// requested.
		return LazyBitmapDrawableResource.obtain(resources, toTranscode);
	}
}
