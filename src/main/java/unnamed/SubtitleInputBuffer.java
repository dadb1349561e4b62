package unnamed;

/**
 * Options for the output of a subtitle decode.
 */
public final class SubtitleInputBuffer {
}
