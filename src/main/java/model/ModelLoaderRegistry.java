package model;

import androidx.core.util.Pools.Pool;
import com.bumptech.glide.Registry.NoModelLoaderAvailableException;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.util.Preconditions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains an ordered set of {@link ModelLoaderFactory}s that create
 * {@link ModelLoader}s for a given model and data class.
 */
public class ModelLoaderRegistry {
  /**
   * One shared factory serves every registry built through the public constructor; the
   * package-private constructor lets another LoaderListFactory be put in its place.
   */
  private static final LoaderListFactory DEFAULT_FACTORY = new LoaderListFactory();
  private static final ModelLoader<Object, Object> EMPTY_LOADER = new EmptyModelLoader();
  private final List<LoaderEntry<?, ?>> entries = new ArrayList<>();
  /**
   * Entries whose factory is building on the current call stack. Factories receive this registry
   * and may call back into getLoaders or build on the same thread, which the reentrant monitor
   * allows; entries in this set are skipped to stop endless recursion.
   */
  private final Set<LoaderEntry<?, ?>> activeEntries = new HashSet<>();
  private final Pool<List<Throwable>> throwableListPool;
  private final LoaderListFactory factory;

  /**
   * Every list pool given here is handed unchanged to each multi-loader this registry creates.
   */
  public ModelLoaderRegistry(Pool<List<Throwable>> throwableListPool) {
    this(throwableListPool, DEFAULT_FACTORY);
  }

  ModelLoaderRegistry(
      Pool<List<Throwable>> throwableListPool, LoaderListFactory factory) {
    this.throwableListPool = throwableListPool;
    this.factory = factory;
  }

  /**
   * Appended entries are tried after all existing ones.
   */
  synchronized <Model, Data> void append(
      Class<Model> modelClass, Class<Data> dataClass, ModelLoaderFactory<? extends Model, ? extends Data> factory) {
    add(modelClass, dataClass, factory, true /*append*/);
  }

  /**
   * Prepended entries are tried before all existing ones, so the most recent prepend comes first.
   */
  synchronized <Model, Data> void prepend(
      Class<Model> modelClass, Class<Data> dataClass, ModelLoaderFactory<? extends Model, ? extends Data> factory) {
    add(modelClass, dataClass, factory, false /*append*/);
  }

  /**
   * Builds one loader per matching entry, in entry order, with any data class. A new loader is
   * created on every call.
   */
  synchronized <Model> List<ModelLoader<Model, ?>> getLoaders(Class<Model> modelClass) {
    try {
      List<ModelLoader<Model, ?>> modelLoaders = new ArrayList<>();
      for (LoaderEntry<?, ?> entry : entries) {
        // Avoid stack overflow recursively creating model loaders by only creating loaders in
        // recursive requests if they haven't been created earlier in the chain. For example:
        // A ModelLoader<A, X> may return a ModelLoader<A, Y> and a ModelLoader<Y, X> here.
        // If we then get a request to build a ModelLoader<Y, X> from the same ModelLoaderRegistry,
        // we should return only a ModelLoader<Y, X> to avoid a stack overflow.
        if (!activeEntries.contains(entry) && entry.handles(modelClass)) {
          // The add and remove bracket only the nested build, so the entry is again usable by the
          // next top-level request.
          activeEntries.add(entry);
          modelLoaders.add(this.<Model, Object>build(entry));
          activeEntries.remove(entry);
        }
      }
      return modelLoaders;
    } catch (Throwable t) {
      // A throw skips the remove above. Clearing the whole set leaves no entry stuck as active
      // after a failed build, and outer frames rethrow too.
      activeEntries.clear();
      throw t;
    }
  }

  /**
   * Returns a single loader, a multi-loader wrapping several in entry order, or the shared empty
   * loader. Throws only when nothing matched and nothing was skipped.
   */
  public synchronized <Model, Data> ModelLoader<Model, Data> build(
      Class<Model> modelClass, Class<Data> dataClass) {
    try {
      List<ModelLoader<Model, Data>> loaders = new ArrayList<>();
      boolean ignoredAnyLoader = false;
      for (LoaderEntry<?, ?> entry : entries) {
        // Avoid stack overflow recursively creating model loaders by only creating loaders in
        // recursive requests if they haven't been created earlier in the chain. For example:
        // A ModelLoader<A, X> may return a ModelLoader<A, Y> and a ModelLoader<Y, X> here.
        // If we then get a request to build a ModelLoader<Y, X> from the same ModelLoaderRegistry,
        // we should return only a ModelLoader<Y, X> to avoid a stack overflow.
        if (activeEntries.contains(entry)) {
          // Records that a match may have been hidden by recursion, which turns an empty result
          // into the empty loader rather than an exception.
          ignoredAnyLoader = true;
          continue;
        }
        if (entry.handles(modelClass, dataClass)) {
          activeEntries.add(entry);
          loaders.add(this.<Model, Data>build(entry));
          activeEntries.remove(entry);
        }
      }

      if (loaders.size() > 1) {
        return factory.build(loaders, throwableListPool);
      } else if (loaders.size() == 1) {
        return loaders.get(0);
      } else {
        // Avoid crashing if recursion results in no loaders available. The assertion is supposed to
        // catch completely unhandled types, recursion may mean a subtype isn't handled somewhere
        // down the stack which isn't useful.
        if (ignoredAnyLoader) {
          return emptyModelLoader();
        } else {
          throw new NoModelLoaderAvailableException(modelClass, dataClass);
        }
      }
    } catch (Throwable t) {
      activeEntries.clear();
      throw t;
    }
  }

  /**
   * Lists each data class once, in first-seen entry order, without building any loader.
   */
  synchronized List<Class<?>> getDataClasses(Class<?> modelClass) {
    List<Class<?>> result = new ArrayList<>();
    for (LoaderEntry<?, ?> entry : entries) {
      if (!result.contains(entry.dataClass) && entry.handles(modelClass)) {
        result.add(entry.dataClass);
      }
    }

    return result;
  }

  @SuppressWarnings("unchecked")
  private <Model, Data> void add(
      Class<Model> modelClass, Class<Data> dataClass, ModelLoaderFactory<? extends Model, ? extends Data> factory,
      boolean append) {
    LoaderEntry<Model, Data> entry = new LoaderEntry<>(modelClass, dataClass, factory);
    // Index 0 for prepend, the end for append. Entry order is the order loaders are built and
    // tried.
    entries.add(append ? entries.size() : 0, entry);
  }

  private <Model, Data> ModelLoader<Model, Data> build(LoaderEntry<?, ?> entry) {
    // The unchecked cast relies on the entry having matched the requested model and data classes
    // before this is called.
    return (ModelLoader<Model, Data>) Preconditions.checkNotNull(entry.factory.build(this));
  }

  // The shared empty loader handles no model, so it can be cast to any Model and Data.
  @SuppressWarnings("unchecked")
  private static <Model, Data> ModelLoader<Model, Data> emptyModelLoader() {
    return (ModelLoader<Model, Data>) EMPTY_LOADER;
  }

  private static class LoaderEntry<Model, Data> {
    private final Class<Model> modelClass;
    final Class<Data> dataClass;
    final ModelLoaderFactory<? extends Model, ? extends Data> factory;

    public LoaderEntry(Class<Model> modelClass, Class<Data> dataClass,
        ModelLoaderFactory<? extends Model, ? extends Data> factory) {
      this.modelClass = modelClass;
      this.dataClass = dataClass;
      this.factory = factory;
    }

    /**
     * Matches subclasses as well. An entry registered for Object handles a String model.
     */
    public boolean handles(Class<?> modelClass) {
      return this.modelClass.isAssignableFrom(modelClass);
    }

    public boolean handles(Class<?> modelClass, Class<?> dataClass) {
      // The request's data class must be the entry's data class or a subclass of it.
      return handles(modelClass) && this.dataClass.isAssignableFrom(dataClass);
    }
  }

  static class LoaderListFactory {

    public <Model, Data> MultiModelLoader<Model, Data> build(
        List<ModelLoader<Model, Data>> loaders,
        Pool<List<Throwable>> throwableListPool) {
      return new MultiModelLoader<Model, Data>(loaders, throwableListPool);
    }

  }

  private static class EmptyModelLoader implements ModelLoader<Object, Object> {
    @Override
    public ModelLoader.LoadData<Object> buildLoadData(Object model, int width, int height, Options options) {
      return null;
    }

    @Override
    public boolean handles(Object model) {
      return false;
    }
  }
}
