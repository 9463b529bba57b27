/*
 * Runs MediaPlayerService in Robolectric with three extra shadows. One gives MediaPlayer default
 * playback params, one captures the MediaSession callback the service installs, and one routes
 * transport-control calls straight to that callback. Each test stores a book and chapter, starts
 * the service, and drives it through notification actions, broadcasts, call states, audio-focus
 * changes or the reminder receiver. It then checks the newest player's data source and play state.
 * Every shadow media source lasts 10 s with no prepare delay, so idling fake seconds moves
 * playback forward, and 10 s reaches completion.
 */
package com.BelriTro.AudioBibleV2;

import static android.media.AudioManager.*;
import static android.telephony.TelephonyManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.media.*;
import android.media.session.*;
import android.os.*;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import com.BelriTro.AudioBibleV2.data.AppPreferences;
import java.io.File;
import java.time.Duration;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PlaybackAndReminderTest.Player.class,
        PlaybackAndReminderTest.Session.class, PlaybackAndReminderTest.Controls.class})
public class PlaybackAndReminderTest {
    // Host gaps: ShadowMediaPlayer leaves native getPlaybackParams null; nothing routes a controller's commands to the session.
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @Implementation protected PlaybackParams getPlaybackParams() { return new PlaybackParams(); }
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        /**
         * Static so the control shadow can reach it; it holds the last callback set, so a service
         * must have set one before any control is used, or the calls fail on null.
         */
        static MediaSession.Callback cb;
        @Implementation protected void setCallback(MediaSession.Callback c, Handler h) { cb = c; }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        /**
         * Each control calls the matching callback method directly and on the calling thread.
         */
        @Implementation protected void play() { Session.cb.onPlay(); }
        @Implementation protected void pause() { Session.cb.onPause(); }
        @Implementation protected void skipToNext() { Session.cb.onSkipToNext(); }
        @Implementation protected void skipToPrevious() { Session.cb.onSkipToPrevious(); }
        @Implementation protected void stop() { Session.cb.onStop(); }
    }

    // P prefixes the service's own broadcast actions, and URI is the streaming base that each
    // expected book/chapter.mp3 path is appended to.
    static final String P = "com.BelriTro.AudioBibleV2.", URI = "http://127.0.0.1:8765/";
    final Application app = RuntimeEnvironment.getApplication();
    // Every MediaPlayer created during a test, in creation order; the last one is the current
    // player.
    final List<MediaPlayer> players = new ArrayList<>();
    final AppPreferences store = App.getProgressStore();
    ServiceController<MediaPlayerService> service;

    @Before
    public void host() {
        MediaPlayerService.userPaused = false; // static: a fresh process starts with it cleared
        // Each data source reports a duration of 10000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
    }

    @After
    public void end() { if (service != null) service.destroy(); } // ends the progress thread

    private void start(int book, int chapter) {
        store.setIndices(book, chapter);
        // The chapter is stored first because the service reads the saved indices when it starts;
        // startId 1 marks the first command.
        service = Robolectric.buildService(MediaPlayerService.class, new Intent(app, MediaPlayerService.class)).create().startCommand(0, 1);
        idle();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    // Idles the main looper for s fake seconds, during which a playing shadow player advances by
    // the same amount, so 2 s gives position 2000.
    private static void play(int s) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(s)); }
    private MediaPlayer player() { return players.get(players.size() - 1); }
    private boolean playing() { return player().isPlaying(); }
    private void assertSource(String s) { assertEquals(DataSource.toDataSource(s), shadowOf(player()).getDataSource()); }
    // Names without a dot get the app prefix, so ACTION_SEEK is sent as P plus ACTION_SEEK, while
    // framework actions such as becoming-noisy go unchanged.
    private void send(String a) { app.sendBroadcast(new Intent(a.contains(".") ? a : P + a)); idle(); }

    // Counts threads started after the snapshot whose stack has a frame from MediaPlayerService or
    // one of its nested classes. It polls every 100 ms for up to 3 s, until at most one such
    // thread is left, and returns the last count.
    private static long progressThreads(Set<Thread> old) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000, n;
        do {
            Thread.sleep(100);
            n = Thread.getAllStackTraces().entrySet().stream().filter(e -> !old.contains(e.getKey()) && Arrays.stream(e.getValue())
                    .anyMatch(f -> f.getClassName().startsWith(MediaPlayerService.class.getName()))).count();
        } while (n > 1 && System.currentTimeMillis() < end);
        return n;
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private void tap(Notification.Action a) { // the system starts the action's service intent
        // Replays the action's saved intent as a new start command with startId 2.
        service.withIntent(shadowOf(a.actionIntent).getSavedIntent()).startCommand(0, 2);
        idle();
    }

    @Test
    public void playsChapterWithNotificationAndSessionControls() {
        // Notification 101 carries three MediaStyle actions: 0 previous, 1 play/pause and 2 next,
        // as the taps below show.
        start(1, 3);
        assertSource(URI + "1/3.mp3");
        assertTrue(playing());
        Notification n = notification(101);
        assertEquals(3, n.actions.length);
        assertEquals(Notification.MediaStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        // After 2 s of play, the pause stores position 2000. Notification 101 is then fetched
        // again, so that action 1 comes from the rebuilt notification and resumes playback.
        play(2);
        tap(n.actions[1]);
        assertFalse(playing());
        assertEquals(2000, store.getPosition());
        tap(notification(101).actions[1]);
        assertTrue(playing());
        tap(n.actions[2]);
        assertSource(URI + "1/4.mp3");
        tap(n.actions[0]);
        assertSource(URI + "1/3.mp3");
        // An explicit ACTION_STOP start command makes the service stop itself and remove its
        // notification.
        service.withIntent(new Intent(app, MediaPlayerService.class).setAction(P + "ACTION_STOP")).startCommand(0, 3);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notification(101));
    }

    @Test
    public void downloadedFilePlaysAndCompletionStreamsNextChapter() throws Exception {
        // A file at this book_chapter path makes the service play it instead of streaming. When it
        // ends after 10 s, the service stores chapter 3 and streams it.
        String path = Environment.getExternalStorageDirectory() + "/Android/Data/com.BelriTro.AudioBibleV2/1_2.mp3";
        new File(path).getParentFile().mkdirs();
        new File(path).createNewFile();
        start(1, 2);
        assertSource(path);
        play(10); // to the end
        assertEquals(3, store.getAudioIndex());
        assertSource(URI + "1/3.mp3");
        assertTrue(playing());
    }

    @Test
    public void serviceWithoutSavedChapterStopsItself() {
        // -1 for both indices means no saved chapter, so the service stops without posting a
        // notification.
        start(-1, -1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notification(101));
    }

    @Test
    public void broadcastsActOnPlayer() throws Exception {
        // Snapshot of the existing threads, so that progressThreads counts only the ones the
        // service starts.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        start(1, 3);
        play(1);
        // the app's progress thread may store the position in between: retry then
        for (int i = 0; i < 3 && player().getCurrentPosition() != 5000; i++) {
            // The stored position is what the seek broadcast moves the player to.
            store.setPosition(5000);
            send("ACTION_SEEK");
        }
        assertEquals(5000, player().getCurrentPosition());
        send("ACTION_PAUSE");
        assertFalse(playing());
        send("ACTION_PLAY");
        assertTrue(playing());
        send("ACTION_PAUSE");
        send("ACTION_PLAY");
        assertEquals(1, progressThreads(before)); // a replaced one ends at its next check
        send("ACTION_NEXT");
        assertSource(URI + "1/4.mp3");
        // Moving to the next chapter ends the first player and plays through a new one.
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        send("ACTION_PREVIOUS");
        assertSource(URI + "1/3.mp3");
        store.setIndices(66, 5); // Revelation, the last book
        send("PlayNewAudio");
        assertSource(URI + "66/5.mp3");
        assertTrue(playing());
        send(ACTION_AUDIO_BECOMING_NOISY);
        assertFalse(playing());
        send("ACTION_PLAY");
        // ACTION_STOP leaves the player IDLE and switches notification action 1 to the play icon.
        send("ACTION_STOP");
        assertEquals(State.IDLE, shadowOf(player()).getState());
        assertEquals(android.R.drawable.ic_media_play, notification(101).actions[1].icon);
        // Sets the current shadow player to emulate native handling of calls made in an invalid
        // state, before play is sent with no source loaded.
        shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        send("ACTION_PLAY"); // no source after a stop: the chapter stays
        assertEquals(5, store.getAudioIndex());
    }

    @Test
    public void callsAndAudioFocusPauseAndResume() {
        start(1, 3);
        // Call-state changes reach the service at once: each assertion follows setCallState with
        // no idle in between.
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(CALL_STATE_RINGING);
        assertFalse(playing());
        phone.setCallState(CALL_STATE_IDLE);
        assertTrue(playing());
        send(ACTION_AUDIO_BECOMING_NOISY); // a call ending resumes only what it paused
        phone.setCallState(CALL_STATE_RINGING);
        phone.setCallState(CALL_STATE_IDLE);
        assertFalse(playing());
        send("ACTION_PAUSE"); // a user pause outlasts a call
        phone.setCallState(CALL_STATE_OFFHOOK);
        phone.setCallState(CALL_STATE_IDLE);
        assertFalse(playing());
        send("ACTION_PLAY");
        // The listener from the service's last audio-focus request is called directly. A transient
        // loss pauses, a gain resumes, and a full loss ends the player.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playing());
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertTrue(playing());
        focus.onAudioFocusChange(AUDIOFOCUS_LOSS);
        assertEquals(State.END, shadowOf(player()).getState());
        // After the full loss, a noisy broadcast and a pause are sent, yet the next gain still
        // builds a second player and plays it.
        send(ACTION_AUDIO_BECOMING_NOISY);
        send("ACTION_PAUSE");
        focus.onAudioFocusChange(AUDIOFOCUS_GAIN);
        idle();
        assertEquals(2, players.size());
        assertTrue(playing());
    }

    // Stores the reading as today's, fires the receiver and returns the last intent saved in
    // notification 99's content intent, which carries the book and chapter extras.
    private Intent remind(String reading) { // the alarm fires the receiver
        store.setTodayNotif(reading);
        new AlarmReceiver().onReceive(app, new Intent());
        Intent[] saved = shadowOf(notification(99).contentIntent).getSavedIntents();
        return saved[saved.length - 1];
    }

    // Formats the extras as a space, the index, a slash and the position, with 0 for a missing
    // extra.
    private static String at(Intent i) { return " " + i.getIntExtra("index", 0) + "/" + i.getIntExtra("position", 0); }

    @Test
    public void reminderNotificationOpensTodaysReading() throws Exception {
        Intent open = remind("Genesis 1-4");
        assertTrue(notification(99).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Genesis 1-4"));
        assertEquals(Book.class.getName() + " 1/1", open.getComponent().getClassName() + at(open));
        // The database is installed only now, before Book starts. The service is created without a
        // start command, its binder answers Book's bind, and the service intent Book starts is
        // then delivered as command 1.
        Installed.database();
        service = Robolectric.buildService(MediaPlayerService.class).create(); // Book starts and binds it
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class), service.get().onBind(open));
        Book book = Robolectric.buildActivity(Book.class, open).setup().get();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        assertTrue(((TextView) book.findViewById(R.id.bible_text)).getText().toString().contains("Genesis 1:1"));
    }

    @Test
    public void reminderResolvesNumberedBooksAndSongOfSolomon() {
        // A numbered title resolves to book 9 for 1 Samuel and a three-word title to book 22 for
        // Song of Solomon, each at the first chapter of its range.
        assertEquals(" 9/3", at(remind("1 Samuel 3-5")));
        assertEquals(" 22/1", at(remind("Song of Solomon 1-3")));
    }
}
