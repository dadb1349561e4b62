/*
 * Tests the classes that forward media load events. A dynamic proxy listener logs each callback's
 * name followed by its arguments into one flat list, and each test compares that list with the
 * expected sequence. The first test sends load events through a plugin object wired as a child
 * source and checks that the window, period and media times are mapped before they reach the
 * listener. The others check a dispatch run directly against its holder's target and the equality
 * rules of two value types.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.util.Pair;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaEventsTest {

    private final ArrayList<Object> calls = new ArrayList<>();
    private final MediaSourceEventListener listener = (MediaSourceEventListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[]{MediaSourceEventListener.class},
            (proxy, method, args) -> calls.add(method.getName()) && calls.addAll(Arrays.asList(args)));
    private final MediaPeriodId period = new MediaPeriodId("p");
    private final LoadEvent event = new LoadEvent();
    /**
     * The mapping below turns this load's times 0 and 500 into 1000 and 1500.
     */
    private final LoadData data = new LoadData(1, 2, null, 0, null, 0, 500);
    private final IOException error = new IOException();

    @Test
    public void childLoadEventsReachTheParentMapped() {
        // Each mapping leaves a visible mark: period ids take the child id, windows shift by 1 and
        // times by 1000 ms, so the expected list shows every value was mapped.
        TimelineMapper mapper = new TimelineMapper() {
            public MediaPeriodId mapPeriodId(Object child, MediaPeriodId id) { return new MediaPeriodId(child); }
            public int mapWindowIndex(int window, Object child) { return window + 1; }
            public long mapMediaTime(long time, Object child) { return time + 1000; }
        };
        mapper.eventDispatcher.listeners.add(listener);
        ReadingReminderPlugin child = new ReadingReminderPlugin();
        child.context = "child";
        child.notifications = mapper;
        // The slots hold the child id, the mapper and the mapper's dispatcher, whose listener list
        // contains the proxy.
        child.prefs = child.scheduler = mapper.eventDispatcher;
        child.onLoadStarted(0, period, data);
        child.onLoadCompleted(0, period, event, data);
        child.onLoadCancelled(0, period, data);
        child.onLoadError(0, period, event, data, error, true);
        child.onLoadProgress(0, period, event, data);
        child.onLoadRetry(0, period, event, data);
        // Each LoadData is replaced by its start-end text, since the mapped copy is a new object;
        // 0-500 becomes 1000-1500.
        calls.replaceAll(item -> item instanceof LoadData load ? load.startTimeMs + "-" + load.endTimeMs : item);
        MediaPeriodId parent = new MediaPeriodId("child");
        String times = "1000-1500";
        // Each callback is expected in the order it was called, with window 0 mapped to 1 and the
        // period to one keyed by child.
        assertEquals(Arrays.asList("onLoadStarted", 1, parent, times, "onLoadCompleted", 1, parent, event, times,
                "onLoadCancelled", 1, parent, times, "onLoadError", 1, parent, event, times, error, true,
                "onLoadProgress", 1, parent, event, times, "onLoadRetry", 1, parent, event, times), calls);
    }

    @Test
    public void otherEventDispatchTypesCallTheHoldersTarget() {
        // Runs the dispatch once; the window 7 and the period come from the pair unmapped and
        // reach onLoadError together with the other values.
        new EventDispatch(new EventHolder(listener, null, 22, false), Pair.create(7, period), event, data, error, false, 1).run();
        assertEquals(Arrays.asList("onLoadError", 7, period, event, data, error, false), calls);
    }

    @Test
    public void playbackSnapshotsAreEqualByAllTenValues() throws Exception {
        // Ten constructor values, nulls included, each with a differing value, so changes from
        // null to a value and from a value to null are both tried.
        Object[] values = {1L, null, 2, period, 3L, null, 4, null, 5L, 6L};
        Object[] others = {9L, new Timeline(), 9, null, 9L, new Timeline(), 9, period, 9L, 9L};
        Constructor<?> snapshot = PlaybackSnapshot.class.getConstructors()[0];
        Object first = snapshot.newInstance(values);
        assertEquals(first, snapshot.newInstance(values));
        assertEquals(first.hashCode(), snapshot.newInstance(values).hashCode());
        // Changing any one of the ten values must break equality.
        for (int i = 0; i < 10; i++) {
            Object[] changed = values.clone();
            changed[i] = others[i];
            assertNotEquals(first, snapshot.newInstance(changed));
        }
    }

    @Test
    public void positionKeysAreEqualByPosition() {
        PositionBuilder builder = new PositionBuilder();
        builder.positionUs = 1;
        PositionKey key = new PositionKey(builder);
        // Keys built from the same builder position are equal, and position 1 hashes to 29791.
        assertEquals(Arrays.asList(key, 29791), Arrays.asList(new PositionKey(builder), key.hashCode()));
    }
}
