package unnamed;

/**
 * Options a channel hands to the messenger with its handler.
 */
public final class RequestOptions {
}
