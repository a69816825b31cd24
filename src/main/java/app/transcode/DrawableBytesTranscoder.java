/*
 * Picks one of two byte transcoders by the runtime type of the drawable inside the resource, and
 * returns null for any other drawable type, so callers must handle a missing result.
 */
package app.transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

/**
 * An {@link ResourceTranscoder} that converts {@link Drawable}s to byte arrays using
 * the bitmap transcoder for {@link android.graphics.drawable.BitmapDrawable}s or
 * the gif transcoder for {@link GifDrawable}s.
 */
public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]> {
  /**
   * Pool given to the BitmapResource that wraps a BitmapDrawable's bitmap before it goes to
   * bitmapTranscoder.
   */
  private final BitmapPool bitmapPool;
  private final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;
  private final ResourceTranscoder<GifDrawable, byte[]> gifTranscoder;

  public DrawableBytesTranscoder(
      BitmapPool bitmapPool,
      ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder,
      ResourceTranscoder<GifDrawable, byte[]> gifTranscoder) {
    this.bitmapPool = bitmapPool;
    this.bitmapTranscoder = bitmapTranscoder;
    this.gifTranscoder = gifTranscoder;
  }

  @SuppressWarnings("unchecked")
  private static Resource<GifDrawable> asGifResource(Resource<Drawable> toConvert) {
    return (Resource<GifDrawable>) (Resource<?>) toConvert;
  }

  @Override
  public Resource<byte[]> transcode(Resource<Drawable> toTranscode, Options options) {
    Drawable drawable = toTranscode.get();
    if (drawable instanceof BitmapDrawable) {
      // The bitmap is taken out of the drawable and wrapped in a new resource, so bitmapTranscoder
      // receives a plain Bitmap resource.
      return bitmapTranscoder.transcode(
          BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), bitmapPool), options);
    } else if (drawable instanceof GifDrawable) {
      // The GIF path passes the original resource on, cast, instead of unwrapping the drawable.
      return gifTranscoder.transcode(asGifResource(toTranscode), options);
    } else {
      // Any other drawable, such as a vector or color drawable, yields null rather than bytes.
      return null;
    }
  }
}
