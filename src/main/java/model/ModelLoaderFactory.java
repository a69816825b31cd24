package model;

import com.bumptech.glide.load.model.ModelLoader;

/**
 * Builds a {@link ModelLoader} for one model and data class; the registry is handed in so a loader
 * may be built from other loaders of the same registry.
 */
public interface ModelLoaderFactory<T, Y> {

  ModelLoader<T, Y> build(ModelLoaderRegistry registry);
}
