/*
 * Exercises small helpers under Robolectric: a delayed profile write, the multi-mode
 * ValueFormatter, band sorting and equality, a class-based view filter, WindowInsets builders,
 * asynchronous Handlers and a thread group's SDK-gated lookup. Each test builds its object
 * directly and checks results it can observe (files, logs, strings, fields read by reflection), so
 * no test depends on another.
 */
package ch.pelvivan.pelvivan_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Insets;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.channel.BandScoreComparator;
import app.channel.BandState;
import app.channel.HeartbeatTask;
import app.channel.RadioMethodHandler;
import app.channel.ValueFormatter;
import app.crash.AsyncHandlers;
import app.crash.PreHandlerThreadGroup;
import app.insets.InsetsBuilders;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import tuple.KeyValue;
import ui.ViewFilter;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void profileWriteRunsAfterTheDelayedPost() throws Exception {
        File installed = new File(app.getFilesDir(), "profileInstalled");
        new HeartbeatTask(app, 1).run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        Thread.sleep(500);
        assertTrue(ShadowLog.getLogsForTag("ProfileInstaller").isEmpty());
        assertFalse(installed.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        for (int i = 0; i < 50 && !installed.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(installed.exists());
    }

    @Test
    public void valueFormatterModes() {
        // Mode 0 URL-encodes key and value as key=value ("a b" to a+b, "x&y" to x%26y). Mode 1
        // gives name:score:#RRGGBB, dropping the alpha byte of 0xFF3366CC. Mode 3 gives the byte
        // -1 as two lowercase hex digits. Modes 2, 4 and 5 trim the ends but keep the inner space.
        assertEquals("a+b=x%26y", new ValueFormatter(0).apply(new KeyValue("a b", "x&y")));
        assertEquals("20m:7:#3366CC", new ValueFormatter(1).apply(new BandState("20m", 7, 0xFF3366CC)));
        assertEquals("ff", new ValueFormatter(3).apply((byte) -1));
        for (int mode : new int[]{2, 4, 5}) {
            assertEquals("x y", new ValueFormatter(mode).apply(" x y\t"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void bandsSortByDescendingScoreAndCompareAllFields() {
        // Scores 3, 9, 5 sort to 9, 5, 3. The inequality checks show equals compares name, score
        // and colour, and takes a null name without throwing.
        List<BandState> bands = new ArrayList<>(List.of(new BandState("40m", 3, 1), new BandState("20m", 9, 2), new BandState("15m", 5, 3)));
        bands.sort(new BandScoreComparator());
        assertEquals(List.of(new BandState("20m", 9, 2), new BandState("15m", 5, 3), new BandState("40m", 3, 1)), bands);
        assertNotEquals(new BandState("20m", 9, 2), new BandState("20m", 9, 3));
        assertNotEquals(new BandState("20m", 9, 2), new BandState("17m", 9, 2));
        assertNotEquals(new BandState("20m", 9, 2), new BandState(null, 9, 2));
    }

    @Test
    public void radioMethodHandlerFiltersViewsByClass() {
        // Button is a TextView subclass, so the filter matches it. LinearLayout matches neither
        // class, and an empty class array matches nothing.
        ViewFilter filter = new RadioMethodHandler(new Class[]{ImageView.class, TextView.class});
        assertTrue(filter.isInstanceOfAny(new Button(app)));
        assertFalse(filter.isInstanceOfAny(new LinearLayout(app)));
        assertFalse(new RadioMethodHandler(new Class[0]).isInstanceOfAny(new Button(app)));
    }

    @Test
    public void insetsBuildersSetSystemAndStableInsets() {
        WindowInsets.Builder builder = InsetsBuilders.createInsetsBuilder();
        // Both kinds are set on one builder and read back unchanged, showing neither call
        // overwrites the other.
        InsetsBuilders.applySystemInsets(builder, Insets.of(1, 2, 3, 4));
        InsetsBuilders.applyStableInsets(builder, Insets.of(5, 6, 7, 8));
        WindowInsets insets = builder.build();
        assertEquals(Insets.of(1, 2, 3, 4), insets.getSystemWindowInsets());
        assertEquals(Insets.of(5, 6, 7, 8), insets.getStableInsets());
    }

    @Test
    public void createHandlerGivesAnAsyncHandlerOnTheLooper() {
        Handler handler = AsyncHandlers.createHandler(Looper.getMainLooper());
        assertSame(Looper.getMainLooper(), handler.getLooper());
        Message message = Message.obtain(handler, () -> { });
        handler.sendMessage(message);
        // The Message was obtained plain, so its async flag comes from the handler when it
        // enqueues it.
        assertTrue(message.isAsynchronous());
    }

    @Test
    public void preHandlerLookupRunsOnlyOnApi26And27() throws Exception {
        PreHandlerThreadGroup group = new PreHandlerThreadGroup();
        Field preHandler = PreHandlerThreadGroup.class.getDeclaredField("_preHandler");
        preHandler.setAccessible(true);
        // The first call runs at the emulated SDK level, which is outside 26 and 27, so
        // _preHandler stays the group itself. Only after SDK_INT is forced to 27 does the lookup
        // run and leave null. The finally restores the real level for later tests.
        group.handleException(new IllegalStateException());
        assertSame(group, preHandler.get(group));
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        try {
            group.handleException(new IllegalStateException());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(preHandler.get(group));
    }
}
