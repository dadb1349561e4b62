package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;
import android.text.style.URLSpan;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MiscRolesTest {

    private final WeightedItem a = new WeightedItem("a", 1, 3);
    private final WeightedItem b = new WeightedItem("b", 1, 1);
    private final WeightedItem c = new WeightedItem("c", 2, 5);
    private final List<WeightedItem> pool = Arrays.asList(c, a, b);

    @Test
    public void weightedPickTakesTheTopPriorityGroupAndKeepsItsPick() {
        ReadingReminderPlugin picker = new ReadingReminderPlugin(0);
        WeightedItem first = picker.selectWeighted(pool);
        assertTrue(first == a || first == b);
        for (int i = 0; i < 20; i++) assertSame(first, picker.selectWeighted(pool));
        // Excluding the pick's location until later leaves the other one of its group.
        ((HashMap) picker.context).put(first.location, SystemClock.elapsedRealtime() + 1000);
        assertSame(first == a ? b : a, picker.selectWeighted(pool));
    }

    @Test
    public void exclusionsExpireAndSmallPoolsNeedNoDraw() {
        ReadingReminderPlugin picker = new ReadingReminderPlugin(0);
        long now = SystemClock.elapsedRealtime();
        HashMap locations = (HashMap) picker.context;
        HashMap priorities = (HashMap) picker.prefs;
        priorities.put(1, now + 1);
        assertSame(c, picker.selectWeighted(pool));
        locations.put("c", now);
        priorities.put(2, now - 1);
        assertSame(c, picker.selectWeighted(Arrays.asList(c)));
        assertTrue(locations.isEmpty());
        assertEquals(Collections.singleton(1), priorities.keySet());
        assertNull(picker.selectWeighted(pool.subList(1, 3)));
    }

    @Test
    public void spannableStringCarriesRangedAndWholeTextSpans() {
        ReadingReminderPlugin text = new ReadingReminderPlugin();
        text.context = "你好 world";
        text.notifications = Arrays.asList(new StringAttribute(0, 2, StringAttribute.Type.VERBATIM),
                new LocaleStringAttribute(3, 8, "en-US"));
        text.scheduler = "https://example.org";
        text.prefs = "zh-CN";
        SpannableString s = text.createSpannableString();
        TtsSpan[] tts = s.getSpans(0, 8, TtsSpan.class);
        assertEquals("android.type.verbatim", tts[0].getType());
        assertEquals(2, s.getSpanEnd(tts[0]));
        LocaleSpan[] locales = s.getSpans(0, 8, LocaleSpan.class);
        assertEquals(Locale.forLanguageTag("en-US"), locales[0].getLocale());
        assertEquals(3, s.getSpanStart(locales[0]));
        assertEquals(Locale.forLanguageTag("zh-CN"), locales[1].getLocale());
        assertEquals(8, s.getSpanEnd(locales[1]));
        assertEquals("https://example.org", s.getSpans(0, 8, URLSpan.class)[0].getURL());
        text.context = null;
        assertNull(text.createSpannableString());
    }

    @Test
    public void databaseErrorIsKeptInTheSlots() {
        ReadingReminderPlugin database = new ReadingReminderPlugin();
        EventListener listener = database;
        Object details = new Object();
        listener.onDatabaseError(details, "disk I/O error");
        assertEquals("sqlite_error", database.context);
        assertEquals("disk I/O error", database.prefs);
        assertSame(details, database.notifications);
        assertEquals(2, listener.getVersion());
    }

    @Test
    public void libraryFileAndLogGoThroughTheEngine() {
        Context app = RuntimeEnvironment.getApplication();
        ReadingReminderPlugin loader = new ReadingReminderPlugin(8);
        assertEquals(new File(app.getDir("lib", 0), "libflutter.so"), loader.getLibraryFile(app));
        loader.log("%d files", 1);
        loader.notifications = new Diagnostics();
        loader.log("%d files", 3);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("flutter");
        assertEquals(1, logs.size());
        assertEquals("3 files", logs.get(0).msg);
    }
}
