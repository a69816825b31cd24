/*
 * Tests ModelLoaderRegistry.build(model class, data class). A single matching factory yields its
 * loader directly. Several matches yield a MultiModelLoader that tries them in order. No match
 * throws Glide's NoModelLoaderAvailableException. The registry gets a pool of at most five
 * List<Throwable>. Each test gets a new registry, because JUnit creates a new instance for every
 * test method.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.core.util.Pools;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry.NoModelLoaderAvailableException;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.signature.ObjectKey;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelLoaderRegistryTest {
  private final ModelLoaderRegistry registry =
      new ModelLoaderRegistry(new Pools.SimplePool<List<Throwable>>(5));

  @Test
  public void singleMatchGivesThatLoader() {
    registry.append(String.class, String.class, UnitModelLoader.UnitModelLoaderFactory.<String>getInstance());
    // With one match, build must return UnitModelLoader's shared instance itself, not a wrapper
    // around it.
    assertSame(UnitModelLoader.getInstance(), registry.build(String.class, String.class));
  }

  @Test
  public void severalMatchesAreTriedInOrder() {
    registry.append(String.class, String.class, UnitModelLoader.UnitModelLoaderFactory.<String>getInstance());
    // prepend puts the failing factory ahead of the unit one, so the failing loader is tried
    // first.
    registry.prepend(String.class, String.class, r -> new FailingLoader());
    ModelLoader<String, String> loader = registry.build(String.class, String.class);
    assertTrue(loader instanceof MultiModelLoader);

    AtomicReference<Object> result = new AtomicReference<>();
    // The failing fetcher reports an IOException and the next loader then supplies "hola". The
    // assert right after the call needs the result before loadData returns. If order or fallback
    // broke, result would hold the exception or stay null.
    loader.buildLoadData("hola", 1, 1, new Options()).fetcher.loadData(Priority.NORMAL,
        new DataFetcher.DataCallback<String>() {
          @Override public void onDataReady(String data) { result.set(data); }
          @Override public void onLoadFailed(Exception e) { result.set(e); }
        });
    assertEquals("hola", result.get());
  }

  @Test(expected = NoModelLoaderAvailableException.class)
  public void noMatchThrows() {
    registry.append(String.class, String.class, UnitModelLoader.UnitModelLoaderFactory.<String>getInstance());
    // Only a String model is registered, so an Integer model finds no loader.
    registry.build(Integer.class, String.class);
  }

  /**
   * Accepts every model and always fails its fetch, which forces the fallback to the next loader.
   */
  private static class FailingLoader implements ModelLoader<String, String> {
    @Override
    public LoadData<String> buildLoadData(String model, int width, int height, Options options) {
      return new LoadData<>(new ObjectKey(model), new DataFetcher<String>() {
        @Override public void loadData(Priority p, DataCallback<? super String> c) { c.onLoadFailed(new IOException("falla")); }
        @Override public void cleanup() { }
        @Override public void cancel() { }
        @Override public Class<String> getDataClass() { return String.class; }
        @Override public com.bumptech.glide.load.DataSource getDataSource() { return com.bumptech.glide.load.DataSource.LOCAL; }
      });
    }

    @Override
    public boolean handles(String model) {
      return true;
    }
  }
}
