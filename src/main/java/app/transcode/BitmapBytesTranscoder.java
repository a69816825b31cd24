/*
 * Compresses a decoded Bitmap resource into bytes for Glide with a fixed format and quality, then
 * releases the Bitmap resource once the bytes exist.
 */
package app.transcode;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import com.bumptech.glide.load.Options;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import resource.ByteArrayResource;

public class BitmapBytesTranscoder implements ResourceTranscoder<Bitmap, byte[]> {
	private final Bitmap.CompressFormat format;
	private final int quality;

	public BitmapBytesTranscoder() {
		// Defaults to JPEG at quality 100, the top of the 0 to 100 range that Bitmap.compress
		// accepts.
		this(Bitmap.CompressFormat.JPEG, 100);
	}

	public BitmapBytesTranscoder(Bitmap.CompressFormat format, int quality) {
		this.format = format;
		this.quality = quality;
	}

	@Override
	public Resource<byte[]> transcode(Resource<Bitmap> toTranscode, Options options) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		toTranscode.get().compress(format, quality, os);
		// The input resource is recycled right after compressing, so its Bitmap must not be used
		// afterwards.
		toTranscode.recycle();
		return new ByteArrayResource(os.toByteArray());
	}
}
