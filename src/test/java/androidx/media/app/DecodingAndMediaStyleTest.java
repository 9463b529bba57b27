/*
 * Checks Base64Decoder on fixed strings, padding-only and empty input, stray bytes and seeded
 * random round trips. It also checks MediaStyle both through a built notification and through its
 * pre-API-21 generators. The second MediaStyle test calls generateContentView and
 * generateBigContentView directly, since at the test's API level the builder takes the platform
 * path.
 */
package androidx.media.app;

import static org.junit.Assert.*;

import android.app.Notification;
import android.content.Context;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.media.R;

import com.BelriTro.AudioBibleV2.App;
import com.BelriTro.AudioBibleV2.data.Base64Decoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

/** Job 17: Base64Decoder / App.transformText. Job 18: the media notification style MediaStyle. */
@RunWith(RobolectricTestRunner.class)
public class DecodingAndMediaStyleTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * ISO-8859-1 maps each byte to one char and back, so the string and byte forms correspond one
     * to one.
     */
    private static String dec(String s) {
        return new String(Base64Decoder.decode(s.getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void decodesStandardBase64AndTheMediaUri() {
        assertEquals("Man", dec("TWFu"));
        assertEquals("Ma", dec("TWE="));
        assertEquals("M", dec("TQ=="));
        assertEquals("", dec(""));
        assertEquals("", dec("=="));
        assertEquals("Man", dec("T\r\nW \u00e9F-u\t")); // bytes outside the alphabet are dropped
        // The bundled media_uri resource must come out of App.transformText as the URI of the
        // local test server.
        assertEquals("http://127.0.0.1:8765/",
                App.transformText(ctx.getString(com.BelriTro.AudioBibleV2.R.string.media_uri)));
        // Seed 7 repeats the same bytes every run. Lengths 0, 7, 14 up to 196 hit every remainder
        // mod 3, so every padding case appears. The MIME encoder breaks lines after 76 characters,
        // so longer inputs also check that CR and LF are skipped.
        Random r = new Random(7);
        for (int len = 0; len < 200; len += 7) {
            byte[] b = new byte[len];
            r.nextBytes(b);
            assertArrayEquals(b, Base64Decoder.decode(Base64.getMimeEncoder().encode(b)));
        }
    }

    private NotificationCompat.Builder builder(int actions, MediaStyle style) {
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, "c").setSmallIcon(android.R.drawable.ic_media_play);
        // Actions get a null intent, so every generated button is a tombstone. setStyle ties the
        // style to this builder, which sets mBuilder for the generate methods.
        for (int i = 0; i < actions; i++) nb.addAction(android.R.drawable.ic_media_next, "a" + i, null);
        return nb.setStyle(style);
    }

    private RemoteViews views(RemoteViews rv, int layout, int buttons) {
        assertEquals(layout, rv.getLayoutId());
        // Inflates the views and counts the buttons inside media_actions.
        ViewGroup g = rv.apply(ctx, null).findViewById(R.id.media_actions);
        assertEquals(buttons, g.getChildCount());
        return rv;
    }

    @Test
    public void platformMediaStyleGetsCompactActionsAndSessionToken() {
        MediaSessionCompat session = new MediaSessionCompat(ctx, "t");
        MediaStyle style = new MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1);
        // build() runs apply; the null views asserted below show that the test runs at API 21 or
        // above.
        Notification n = builder(3, style).build();
        assertArrayEquals(new int[]{0, 1}, n.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        assertEquals(session.getSessionToken().getToken(), n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertEquals(Notification.MediaStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNull(style.makeContentView(null));
        assertNull(style.makeBigContentView(null));
        session.release();
    }

    @Test
    public void olderApiLayoutsHoldOneButtonPerAction() {
        // With six actions, the big view clips to 5 buttons and takes the wide layout, and the
        // compact view uses only the first 3 of the 4 indices.
        MediaStyle style = new MediaStyle().setShowActionsInCompactView(4, 0, 1, 2);
        builder(6, style);
        views(style.generateBigContentView(), R.layout.notification_template_big_media, 5);
        views(style.generateContentView(), R.layout.notification_template_media, 3);
        // Three actions and no compact indices give the narrow big layout with 3 buttons and an
        // empty compact row.
        style = new MediaStyle();
        builder(3, style);
        views(style.generateBigContentView(), R.layout.notification_template_big_media_narrow, 3);
        views(style.generateContentView(), R.layout.notification_template_media, 0);
        // Three compact indices over two actions fail at i=2.
        style = new MediaStyle().setShowActionsInCompactView(0, 1, 2);
        builder(2, style);
        try {
            style.generateContentView();
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
