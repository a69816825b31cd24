package runtime;

/**
 * Marks a constructor as the one behind a default instance; never instantiated, passed as null.
 */
public final class DefaultMarker
{
    private DefaultMarker() {
    }
}
