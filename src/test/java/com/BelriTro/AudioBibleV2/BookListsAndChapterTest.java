/*
 * Drives MainActivity and Book on the installed database. PlaybackAndReminderTest.Player stands in
 * as the media player shadow, and a cursor shadow records every SQLiteCursor. The card tests mark
 * chapters read, then check each list's count, first card, progress icons and cursor closing. They
 * also check that a detached and reattached page rebuilds its list, and what a tap opens. The Book
 * tests start the activity with one MediaPlayerService serving both bind and start. They then
 * change spinners and check the text, read marks, progress store, the PlayNewAudio broadcast, and
 * the stop and unbind on destroy.
 */
package com.BelriTro.AudioBibleV2;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.*;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.BelriTro.AudioBibleV2.data.BibleDatabase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PlaybackAndReminderTest.Player.class, BookListsAndChapterTest.Cursors.class})
public class BookListsAndChapterTest {
    /** Keeps every cursor the database hands out, to see that each one is closed. */
    @Implements(SQLiteCursor.class)
    public static class Cursors {
        /**
         * Static because a shadow exists per cursor. It is cleared before each test so only that
         * test's cursors are checked.
         */
        static final List<Cursor> made = new ArrayList<>();
        @RealObject SQLiteCursor real;
        @Implementation protected void __constructor__(SQLiteCursorDriver d, String table, SQLiteQuery q) {
            // Runs the real SQLiteCursor constructor so the recorded cursor works normally.
            Shadow.invokeConstructor(SQLiteCursor.class, real, ClassParameter.from(SQLiteCursorDriver.class, d),
                    ClassParameter.from(String.class, table), ClassParameter.from(SQLiteQuery.class, q));
            made.add(real);
        }
    }

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installed() throws Exception {
        Installed.database();
        Cursors.made.clear();
    }

    @Test
    public void oldTestamentCardsShowProgressAndOpenBook() {
        // Marks chapters 1 and 2 of book 1 and chapters 1 to 40 of book 2. The first card must
        // read progress 2/50 with its progress_img hidden, while the second card's progress_img
        // shows.
        mark(1, 2); mark(2, 40);
        assertCards(true, 39, "Genesis", R.drawable.gensis, "progress 2/50", 1);
    }

    @Test
    public void newTestamentCardsShowBooks40To66() {
        mark(40, 3); mark(41, 16);
        assertCards(false, 27, "Matthew", R.drawable.gospels, "progress 3/28", 40);
    }

    private void assertCards(boolean old, int count, String name, int image, String progress, int book) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fragments expose their RecyclerView through a static field.
        RecyclerView rv = old ? OldTestamentFragment.recyclerView : NewTestamentFragment.recyclerView;
        assertEquals(count, rv.getAdapter().getItemCount());
        View first = card(rv, 0);
        assertEquals(name, text(first, R.id.title));
        assertEquals(image, shadowOf(((ImageView) first.findViewById(R.id.img)).getDrawable()).getCreatedFromResId());
        assertEquals(progress, text(first, R.id.progress_txt));
        assertEquals(View.GONE, first.findViewById(R.id.progress_img).getVisibility());
        assertEquals(View.VISIBLE, card(rv, 1).findViewById(R.id.progress_img).getVisibility());
        // Every cursor opened while building the cards must be closed by now.
        assertTrue(Cursors.made.stream().allMatch(Cursor::isClosed));
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment page = fm.getFragments().get(old ? 0 : 1);
        fm.beginTransaction().detach(page).commitNow(); // the view goes, the fragment stays
        fm.beginTransaction().attach(page).commitNow();
        // Reattaching made a new view, so the static field is read again.
        rv = old ? OldTestamentFragment.recyclerView : NewTestamentFragment.recyclerView;
        assertEquals(count, rv.getAdapter().getItemCount());
        Intent intent = tap(main, first);
        assertEquals(Book.class.getName(), intent.getComponent().getClassName());
        assertEquals(book, intent.getIntExtra("index", 0));
        assertEquals(1, intent.getIntExtra("position", 0));
        // With installed set to false, a tap opens nothing and shows the Loading_dialogue_context
        // toast instead.
        App.getProgressStore().setInstalled(false);
        assertNull(tap(main, first));
        assertEquals(app.getString(R.string.Loading_dialogue_context), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookShowsChapterMarksItReadPlaysAndSwitchesChapter() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first Old Testament card opens book 1 at chapter 1.
        ActivityController<Book> c = startBook(tap(main, card(OldTestamentFragment.recyclerView, 0)));
        Book b = c.get();
        assertTrue(b.bibleTextView.getText().toString().contains("Genesis 1:1"));
        assertEquals(1, done(1, 1));
        assertEquals(1, App.getProgressStore().getBookIndex());
        assertEquals(1, App.getProgressStore().getAudioIndex());
        // Position 2 is chapter 3. settle lets the select thread post its work and runs it on the
        // main looper.
        b.chapterSpinner.setSelection(2);
        settle();
        assertTrue(b.bibleTextView.getText().toString().contains("Genesis 3:1"));
        assertEquals(1, done(1, 3));
        assertEquals(3, App.getProgressStore().getAudioIndex());
        // There is no second start because the activity is bound by now, so displayChapter
        // broadcasts instead.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.BelriTro.AudioBibleV2.PlayNewAudio".equals(i.getAction())));
        // onDestroy stops the service and unbinds the one connection.
        c.destroy();
        assertEquals(MediaPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void newTestamentBookChoiceReadsBookPositionPlus40() throws Exception {
        Book b = startBook(new Intent(app, Book.class).putExtra("index", 40).putExtra("position", 1)).get();
        // In the New Testament list offset is 40, so position 1 is book 41.
        b.bookSpinner.setSelection(1);
        settle();
        assertTrue(b.bibleTextView.getText().toString().contains("Mark 1:1"));
        assertEquals(1, done(41, 1));
        assertEquals(41, App.getProgressStore().getBookIndex());
    }

    /** Host's part: one MediaPlayerService serves bind and start; media info for any source. */
    private ActivityController<Book> startBook(Intent intent) throws InterruptedException {
        // Lets ShadowMediaPlayer accept any data source the service sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // A single service instance: its onBind binder is registered for bindService, and the
        // start intent goes to the same instance below.
        ServiceController<MediaPlayerService> svc = Robolectric.buildService(MediaPlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaPlayerService.class),
                svc.get().onBind(new Intent(app, MediaPlayerService.class)));
        ActivityController<Book> c = Robolectric.buildActivity(Book.class, intent).setup();
        // onCreate's displayChapter started the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MediaPlayerService.class.getName(), started.getComponent().getClassName());
        shadowOf(app).clearStartedServices(); // Robolectric lists the bind intent here too
        // Delivers the start to the same service, then settle runs what it posted.
        svc.withIntent(started).startCommand(0, 1);
        settle();
        return c;
    }

    /** Lets a select thread post, then runs its work. */
    private static void settle() throws InterruptedException {
        // Six rounds of idling and 40 ms sleeps give a background thread about a quarter second to
        // post.
        for (int k = 0; k < 6; k++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
    }

    private static View card(RecyclerView rv, int pos) {
        shadowOf(Looper.getMainLooper()).idle();
        // A RecyclerView makes no view holders until it is measured and laid out. The 4000-pixel
        // height lays out enough cards for positions 0 and 1 to exist.
        rv.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(4000, EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(View card, int id) { return ((TextView) card.findViewById(id)).getText().toString(); }

    private static Intent tap(MainActivity main, View card) {
        // Returns null when the click started no activity.
        card.findViewById(R.id.img).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private static void mark(int book, int chapters) {
        BibleDatabase db = new BibleDatabase(App.getAppContext());
        db.openDatabase();
        // Calls setDone with "1" as its last argument for chapters 1 through chapters, as
        // displayChapter does.
        for (int c = 1; c <= chapters; c++) db.setDone("" + book, "" + c, "", "1");
        db.close();
    }

    private static int done(int book, int chapter) {
        // try-with-resources closes the cursor and then the database, even when getInt throws.
        try (BibleDatabase db = new BibleDatabase(App.getAppContext()); Cursor c = db.getReadableDatabase()
                .rawQuery("select done from Bible where Book=" + book + " and Chapter=" + chapter + " and Verse=1", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }
}
