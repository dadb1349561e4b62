package unnamed;

/**
 * What one load fetched; dispatchers hand it to listeners as the source sent it.
 */
public final class LoadEvent {
}
