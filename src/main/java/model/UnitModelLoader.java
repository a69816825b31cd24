package model;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;

/**
 * A {@link ModelLoader} that produces a {@link DataFetcher} that returns the model itself.
 */
public class UnitModelLoader<Model> implements ModelLoader<Model, Model> {
  /**
   * Type arguments are erased at runtime, so this single stateless instance serves every Model
   * type.
   */
  private static final UnitModelLoader<?> INSTANCE = new UnitModelLoader<>();

  /** Deprecated in favor of {@link #getInstance()}. */
  @Deprecated
  @SuppressWarnings("unchecked")
  public UnitModelLoader() { }

  /**
   * Returns a static instance for {@link UnitModelLoader}.
   */
  public static <T> UnitModelLoader<T> getInstance() {
    @SuppressWarnings("unchecked")
    UnitModelLoader<T> unit = (UnitModelLoader<T>) INSTANCE;
    return unit;
  }

  @Override
  public LoadData<Model> buildLoadData(Model model, int width, int height, Options options) {
    // The cache key is built from the model itself, and the fetcher hands back that same object.
    return new LoadData<>(new ObjectKey(model), new UnitDataFetcher<>(model));
  }

  @Override
  public boolean handles(Model model) {
    return true;
  }

  private static class UnitDataFetcher<Model> implements DataFetcher<Model> {

    private final Model model;

    UnitDataFetcher(Model model) {
      this.model = model;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Model> callback) {
      // Delivers the model synchronously on the calling thread. No I/O happens, so there is
      // nothing to cancel or clean up.
      callback.onDataReady(model);
    }

    @Override
    public void cleanup() {
      // No cleanup required.
    }

    @Override
    public void cancel() {
      // Cancel is a no-op.
    }

    @Override
    public Class<Model> getDataClass() {
      @SuppressWarnings("unchecked")
      Class<Model> type = (Class<Model>) model.getClass();
      return type;
    }

    @Override
    public DataSource getDataSource() {
      // The data never leaves the process, so it is reported as local.
      return DataSource.LOCAL;
    }
  }

  /**
   * Factory for {@link UnitModelLoader}s.
   */
  @SuppressWarnings("unused")
  public static class UnitModelLoaderFactory<Model> implements ModelLoaderFactory<Model, Model> {

    private static final UnitModelLoaderFactory<?> FACTORY = new UnitModelLoaderFactory<>();

    /** Deprecated in favor of {@link #getInstance()}. */
    @Deprecated
    @SuppressWarnings({"unchecked", "deprecation"})
    public UnitModelLoaderFactory() { }

    /** Returns a static instance for {@link UnitModelLoaderFactory}. */
    @SuppressWarnings("unchecked")
    public static <T> UnitModelLoaderFactory<T> getInstance() {
      return (UnitModelLoaderFactory<T>) FACTORY;
    }

    @Override
    public ModelLoader<Model, Model> build(ModelLoaderRegistry registry) {
      // Ignores the registry and never calls back into it, so no recursion guard is involved.
      return UnitModelLoader.getInstance();
    }
  }
}
