/*
 * Provides a Glide Transformation that returns each resource unchanged, shared as one stateless
 * instance for every type parameter.
 */
package app.resource;

import android.content.Context;

import java.security.MessageDigest;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;

public final class IdentityTransformation<T> implements Transformation<T> {
	private static final Transformation<?> INSTANCE = new IdentityTransformation<>();

	private IdentityTransformation() {}

	/**
	 * One instance serves any T because it holds no state and never inspects the resource.
	 */
	public static <T> IdentityTransformation<T> getInstance() {
		//noinspection unchecked
		return (IdentityTransformation<T>) INSTANCE;
	}

	@Override
	public Resource<T> transform(Context context, Resource<T> resource, int outWidth, int outHeight) {
		return resource;
	}

	/**
	 * Adds nothing to the digest, so this transformation leaves the cache key unchanged.
	 */
	@Override
	public void updateDiskCacheKey(MessageDigest messageDigest) {
		// nothing to do
	}
}
