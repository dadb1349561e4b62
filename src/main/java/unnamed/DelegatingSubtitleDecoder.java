/*
 * Immutable holder filled in one constructor call; the cue list is the caller's own reference, so
 * later changes to that list show through.
 */
package unnamed;

import java.util.List;

/**
 * The cues a frame decoded to, with their start time and duration in microseconds.
 */
public final class DelegatingSubtitleDecoder {

    public final List<SubtitleCue> cues;
    public final long startTimeUs;
    public final long durationUs;

    public DelegatingSubtitleDecoder(List<SubtitleCue> cues, long startTimeUs, long durationUs) {
        this.cues = cues;
        this.startTimeUs = startTimeUs;
        this.durationUs = durationUs;
    }
}
