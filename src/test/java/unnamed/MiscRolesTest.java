/*
 * Tests several small roles of the plugin class, each set up by filling its general-purpose fields
 * directly: a weighted pick with an exclusion map, building spanned text, keeping a database
 * error, and the engine's library path and logging.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.style.LocaleSpan;
import android.text.style.TtsSpan;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MiscRolesTest {

    @Test
    public void weightedPickKeepsToTheTopPriorityGroupAndItsPick() {
        WeightedItem a = new WeightedItem("a", 1, 3);
        WeightedItem b = new WeightedItem("b", 1, 1);
        List<WeightedItem> pool = Arrays.asList(new WeightedItem("c", 2, 5), a, b);
        ReadingReminderPlugin picker = new ReadingReminderPlugin(0);
        // Only the priority 1 group of a and b can win; c at priority 2 does not while they are
        // available.
        WeightedItem first = picker.selectWeighted(pool);
        assertEquals(1, first.priority);
        // A second pick from the same pool returns the same item.
        assertSame(first, picker.selectWeighted(pool));
        // With location a excluded until later, b is left alone, then nothing.
        ((HashMap) picker.context).put("a", SystemClock.elapsedRealtime() + 1);
        assertSame(b, picker.selectWeighted(Arrays.asList(a, b)));
        assertNull(picker.selectWeighted(Arrays.asList(a)));
    }

    @Test
    public void spannableStringCarriesTheRangedSpans() {
        ReadingReminderPlugin text = new ReadingReminderPlugin();
        // In this text 你好 spans chars 0 to 2, the space is char 2 and world spans 3 to 8.
        text.context = "你好 world";
        text.notifications = Arrays.asList(new StringAttribute(0, 2, StringAttribute.Type.VERBATIM),
                new LocaleStringAttribute(3, 8, "en-US"));
        SpannableString string = text.createSpannableString();
        TtsSpan verbatim = string.getSpans(0, 8, TtsSpan.class)[0];
        LocaleSpan locale = string.getSpans(0, 8, LocaleSpan.class)[0];
        // The verbatim span ends at 2, just after 你好, and the en-US span starts at 3, on world.
        assertEquals(Arrays.asList("android.type.verbatim", 2, "en-US", 3), Arrays.asList(verbatim.getType(),
                string.getSpanEnd(verbatim), locale.getLocale().toLanguageTag(), string.getSpanStart(locale)));
    }

    @Test
    public void databaseErrorIsKeptInTheSlots() {
        ReadingReminderPlugin database = new ReadingReminderPlugin();
        Object details = new Object();
        database.onDatabaseError(details, "disk I/O error");
        // The error fills three slots with a fixed code, the message and the details, and the
        // version then reads 2.
        assertEquals(Arrays.asList("sqlite_error", "disk I/O error", details, 2),
                Arrays.asList(database.context, database.prefs, database.notifications, database.getVersion()));
    }

    @Test
    public void libraryFileAndLogGoThroughTheEngine() {
        Context app = RuntimeEnvironment.getApplication();
        ReadingReminderPlugin loader = new ReadingReminderPlugin(8);
        assertEquals(new File(app.getDir("lib", 0), "libflutter.so"), loader.getLibraryFile(app));
        // No Diagnostics is set in notifications yet, so this first message is not logged under
        // the flutter tag, and the only entry there is the second one.
        loader.log("%d files", 1);
        loader.notifications = new Diagnostics();
        loader.log("%d files", 3);
        assertEquals("3 files", ShadowLog.getLogsForTag("flutter").get(0).msg);
    }
}
