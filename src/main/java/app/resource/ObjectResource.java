package app.resource;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

/**
 * ObjectResource is a simple implementation of the <pre>Resource</pre> for containing one single object.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class ObjectResource<T> implements Resource<T> {
	protected final T data;

	// Null is rejected here, so get() never returns null and getResourceClass() can always call
	// data.getClass().
	public ObjectResource(T data) {
		this.data = Preconditions.checkNotNull(data);
	}

	@Override public final T get() {
		return data;
	}

	@Override public Class<T> getResourceClass() {
		//noinspection unchecked
		return (Class<T>) data.getClass();
	}

	// Always one, since this resource holds exactly one object.
	@Override public final int getSize() {
		return 1;
	}

	@Override public void recycle() {
		// do nothing
	}
}
