package app.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import util.ArrayUtils;

import options.Options;

import engine.Resource;

import bitmap.BitmapDrawableResource;

/**
 * Wraps a bitmap resource as a BitmapDrawable resource built with the given Resources; options are
 * ignored.
 */
public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable> {
	private final Resources resources;

	public BitmapDrawableTranscoder(Resources resources) {
		this.resources = ArrayUtils.checkNotNull(resources);
	}

	@Override
	public Resource<BitmapDrawable> transcode(Resource<Bitmap> toTranscode, Options options) {
		return BitmapDrawableResource.f( resources, toTranscode);
	}
}
