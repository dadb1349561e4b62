package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaEventsTest {

    // Every call the listener gets: the method name followed by its arguments.
    private final List<List<Object>> calls = new ArrayList<>();
    private final MediaSourceEventListener listener = (MediaSourceEventListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{MediaSourceEventListener.class}, (proxy, method, args) -> {
                List<Object> call = new ArrayList<>(Arrays.asList(args));
                call.add(0, method.getName());
                calls.add(call);
                return null;
            });
    private final LoadEvent event = new LoadEvent();
    private final LoadData data = new LoadData(1, 2, null, 0, null, 0, 500);
    private final IOException error = new IOException("gone");

    private ReadingReminderPlugin child(TimelineMapper mapper) {
        mapper.eventDispatcher.listeners.add(listener);
        ReadingReminderPlugin child = new ReadingReminderPlugin();
        child.context = "child";
        child.notifications = mapper;
        child.prefs = mapper.eventDispatcher;
        child.scheduler = mapper.drmEventDispatcher;
        return child;
    }

    // The child's windows sit one later and its media times 1000 ms later in the parent.
    private final TimelineMapper shifting = new TimelineMapper() {
        @Override
        public MediaPeriodId mapPeriodId(Object childId, MediaPeriodId id) {
            return "gone".equals(id.periodUid) ? null : new MediaPeriodId(childId + "/" + id.periodUid);
        }

        @Override
        public int mapWindowIndex(int windowIndex, Object childId) {
            return windowIndex + 1;
        }

        @Override
        public long mapMediaTime(long mediaTimeMs, Object childId) {
            return mediaTimeMs + 1000;
        }
    };

    @Test
    public void childLoadEventsReachTheParentsListenersMapped() {
        ReadingReminderPlugin child = child(shifting);
        MediaPeriodId period = new MediaPeriodId("p");
        child.onLoadStarted(0, period, data);
        child.onLoadCompleted(0, period, event, data);
        child.onLoadCancelled(0, period, data);
        child.onLoadError(0, period, event, data, error, true);
        child.onLoadProgress(0, period, event, data);
        child.onLoadRetry(0, period, event, data);
        List<String> names = Arrays.asList("onLoadStarted", "onLoadCompleted", "onLoadCancelled", "onLoadError",
                "onLoadProgress", "onLoadRetry");
        assertEquals(6, calls.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(Arrays.asList(names.get(i), 1, new MediaPeriodId("child/p")), calls.get(i).subList(0, 3));
        }
        LoadData mapped = (LoadData) calls.get(0).get(3);
        assertEquals(Arrays.asList(1000L, 1500L, 2), Arrays.asList(mapped.startTimeMs, mapped.endTimeMs, mapped.trackType));
        assertEquals(Arrays.asList(event, calls.get(3).get(4), error, true), calls.get(3).subList(3, 7));
    }

    @Test
    public void unmappablePeriodsAreDroppedAndDispatchersRebuiltOnlyOnChange() {
        ReadingReminderPlugin child = child(shifting);
        child.onLoadStarted(0, new MediaPeriodId("gone"), data);
        assertTrue(calls.isEmpty());

        child.onLoadStarted(0, new MediaPeriodId("p"), data);
        Object dispatcher = child.prefs;
        LoadEventInfo drm = (LoadEventInfo) child.scheduler;
        assertEquals(new MediaPeriodId("child/p"), drm.mediaPeriodId);
        assertSame(shifting.eventDispatcher.listeners, drm.listeners);
        child.onLoadStarted(0, new MediaPeriodId("p"), data);
        assertSame(dispatcher, child.prefs);
        child.onLoadStarted(1, null, data);
        assertNotSame(dispatcher, child.prefs);
        assertEquals(Arrays.asList(2, null), calls.get(2).subList(1, 3));
    }

    @Test
    public void identityMapperKeepsTheDispatcherAndTheEvent() {
        TimelineMapper mapper = new TimelineMapper();
        ReadingReminderPlugin child = child(mapper);
        child.onLoadStarted(0, null, data);
        assertSame(mapper.eventDispatcher, child.prefs);
        assertEquals(Arrays.asList("onLoadStarted", 0, null, data), calls.get(0));
    }

    @Test
    public void eventDispatchDeliversOneLoadError() {
        MediaPeriodId period = new MediaPeriodId("p");
        new EventDispatch(new LoadEventInfo(new ArrayList<>(), 4, period), listener, event, data, error, true, 0).run();
        new EventDispatch(new EventHolder(listener, null, 22, false), Pair.create(7, period), event, data, error, false, 1).run();
        assertEquals(Arrays.asList("onLoadError", 4, period, event, data, error, true), calls.get(0));
        assertEquals(Arrays.asList("onLoadError", 7, period, event, data, error, false), calls.get(1));
    }

    @Test
    public void playbackSnapshotsAreEqualByAllTenValues() throws Exception {
        Timeline old = new Timeline();
        Timeline now = new Timeline();
        Object[] values = {1L, old, 2, new MediaPeriodId("a"), 3L, now, 4, new MediaPeriodId("b"), 5L, 6L};
        Object[] same = {1L, old, 2, new MediaPeriodId("a"), 3L, now, 4, new MediaPeriodId("b"), 5L, 6L};
        Object[] others = {9L, new Timeline(), 9, new MediaPeriodId("c"), 9L, null, 9, null, 9L, 9L};
        Constructor<?> snapshot = PlaybackSnapshot.class.getConstructors()[0];
        Object a = snapshot.newInstance(values);
        assertEquals(a, snapshot.newInstance(same));
        assertEquals(a.hashCode(), snapshot.newInstance(same).hashCode());
        for (int i = 0; i < values.length; i++) {
            Object[] changed = values.clone();
            changed[i] = others[i];
            assertNotEquals("value " + i, a, snapshot.newInstance(changed));
        }
    }

    @Test
    public void positionKeysAreEqualByPosition() {
        PositionBuilder builder = new PositionBuilder();
        builder.positionUs = 1;
        PositionKey key = new PositionKey(builder);
        assertEquals(key, new PositionKey(builder));
        assertEquals(29791, key.hashCode());
        builder.positionUs = 2;
        assertNotEquals(key, new PositionKey(builder));
    }
}
