package unnamed;

/**
 * A playback timeline as a snapshot holds it; two timelines are equal only when they are the same.
 */
public class Timeline {
}
