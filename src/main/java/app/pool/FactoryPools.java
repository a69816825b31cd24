package app.pool;

import android.util.Log;

import androidx.core.util.Pools;

import java.util.ArrayList;
import java.util.List;

/**
 * Pool factories that hand out recycled objects and create new ones through a Factory when the
 * backing pool is empty.
 */
public final class FactoryPools {

  public interface Poolable {

    StateVerifier getStateVerifier();
  }

  /**
   * Poolable objects need no reset step; their StateVerifier already tracks released state on
   * acquire and release.
   */
  private static <T extends Poolable> Pools.Pool<T> createPoolable(
      Pools.Pool<T> pool, Factory<T> factory) {
    return newPool(pool, factory, FactoryPools.<T>noOpResetter());
  }

  private static <T> Pools.Pool<T> newPool(
      Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
    return new FactoryPooledPool<>(pool, factory, resetter);
  }

  private static final class FactoryPooledPool<T> implements Pools.Pool<T> {
    private final Factory<T> factory;
    private final Resetter<T> resetter;
    private final Pools.Pool<T> pool;

    FactoryPooledPool(
        Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
      this.pool = pool;
      this.factory = factory;
      this.resetter = resetter;
    }

    @Override
    public T acquire() {
      // A null result means the backing pool is empty, so a new instance is created instead of
      // blocking or failing.
      T result = pool.acquire();
      if (result == null) {
        result = factory.create();
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
          Log.v(TAG, "Created new " + result.getClass());
        }
      }
      // Marked as not released on every acquire, whether the object is new or recycled, so later
      // checks see it as live.
      if (result instanceof Poolable) {
        ((Poolable) result).getStateVerifier().setReleased(false /*isReleased*/);
      }
      return result;
    }

    @Override
    public boolean release(T instance) {
      // The object is marked released and reset before it goes back to the pool, so the next
      // acquirer never sees stale state.
      if (instance instanceof Poolable) {
        ((Poolable) instance).getStateVerifier().setReleased(true /*isReleased*/);
      }
      resetter.reset(instance);
      // The result is whatever the backing pool reports; a full bounded pool returns false and the
      // instance is dropped.
      return pool.release(instance);
    }
  }

  public interface Resetter<T> {
    void reset(T object);
  }

  public interface Factory<T> {
    T create();
  }

  private static final String TAG = "FactoryPools";
  private static final Resetter<Object> NO_OP_RESETTER =
      new Resetter<Object>() {
        @Override
        public void reset(Object object) {
          // Do nothing.
        }
      };

  /**
   * One shared untyped instance serves every T; the cast is sound because reset ignores its
   * argument.
   */
  private static <T> Resetter<T> noOpResetter() {
    //noinspection unchecked
    return (Resetter<T>) NO_OP_RESETTER;
  }

  /**
   * Returns a {@link Pools.Pool} implementation that contains a maximum of
   * {@code size} objects.
   *
   * @param size  The maximum number of objects the pool will contain.
   * @param factory The factory that will be called to create new instances when the pool is empty.
   * @param <T>     The type of object that the pool will create.
   */
  public static <T extends Poolable> Pools.Pool<T> createBoundedPool(
      int size, Factory<T> factory) {
    // size caps how many idle objects are kept, not how many may be handed out at once.
    return createPoolable(new Pools.SynchronizedPool<T>(size), factory);
  }

  /**
   * Returns a {@link Pools.Pool} implementation that contains a maximum of
   * {@code 20} {@link List}s.
   */
  public static <T> Pools.Pool<List<T>> createListPool() {
    return FactoryPools.createBoundedListPool(20);
  }

  /**
   * Returns a {@link Pools.Pool} implementation that contains the given
   * number of {@link List}s.
   *
   * @param size The maximum number of objects the pool will contain.
   */
  public static <T> Pools.Pool<List<T>> createBoundedListPool(int size) {
    return newPool(
            new Pools.SynchronizedPool<List<T>>(size),
            new Factory<List<T>>() {

              @Override
              public List<T> create() {
                return new ArrayList<T>();
              }
            },
            new Resetter<List<T>>() {

              @Override
              public void reset(List<T> object) {
                // Lists come back empty, so a caller never sees elements left by the previous
                // user.
                object.clear();
              }
            });
  }
}
