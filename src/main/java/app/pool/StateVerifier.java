package app.pool;

/**
 * Records whether a pooled object is back in its pool, so its owner can refuse to use it then.
 */
public final class StateVerifier {
  /**
   * Volatile so a release set on one thread is seen by threads that check it, without locking.
   */
  private volatile boolean isReleased;

  public void setReleased(boolean isReleased) {
    this.isReleased = isReleased;
  }
}
