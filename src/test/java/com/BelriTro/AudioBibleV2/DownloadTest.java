/*
 * Serves fake chapter files from a temporary folder through audiohost.AudioHost on port 8765,
 * starts MainActivity, and drives each card's download dialog. FileDownloader's separate-process
 * service runs in the same JVM, so grant binds it by hand and hands the shared message flow back
 * to the app side. Download callbacks arrive on the main looper, which await pumps. The tests
 * check the files written to external storage, the dialog's views after completion, the permission
 * toast, and that a second click pauses before the book finishes.
 */
package com.BelriTro.AudioBibleV2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.MessageSnapshotGate;
import com.liulishuo.filedownloader.message.MessageSnapshotFlow;
import com.liulishuo.filedownloader.services.FileDownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer host;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Installed.database();
        // Each book is served as a folder named by its number, holding 1.mp3 up to N.mp3; only
        // these books can be downloaded here.
        serve(8, 4);
        serve(65, 1);
        serve(31, 1);
        serve(63, 1);
        serve(17, 10);
        serve(58, 13);
        // Started before MainActivity; tearDown stops it with no delay.
        host = audiohost.AudioHost.start(tmp.getRoot(), 8765);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Up to five seconds of main-looper work lets the activity finish setting up its pages.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() {
        FileDownloader.getImpl().unBindService(); // the process ends: next test binds its own service
        host.stop(0);
    }

    private void serve(int book, int chapters) throws Exception {
        File dir = new File(tmp.getRoot(), "" + book);
        dir.mkdirs();
        for (int c = 1; c <= chapters; c++) Files.write(new File(dir, c + ".mp3").toPath(), bytes(book, c));
    }

    private static byte[] bytes(int book, int chapter) {
        // The content is unique per book and chapter, so a file saved under the wrong name fails
        // the byte comparison.
        return ("ID3 fake audio " + book + ":" + chapter).getBytes();
    }

    private void grant() {
        // Without these permissions the start click only toasts.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100); // free space
        Intent i = new Intent(app, FileDownloadService.SeparateProcessService.class);
        // The binder of an in-process service instance answers FileDownloader's bindService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileDownloadService.SeparateProcessService.class),
                Robolectric.buildService(FileDownloadService.SeparateProcessService.class, i).create().get().onBind(i));
        // One JVM stands for both processes: the service took the shared message flow, give it back to the app side.
        MessageSnapshotFlow.getImpl().setReceiver(new MessageSnapshotGate());
    }

    /** Clicks the "more" button of the card at pos and returns the dialog's custom view. */
    private View openDialog(RecyclerView rv, int pos) {
        // Scrolls first so the card at pos gets a view holder once laid out.
        rv.scrollToPosition(pos);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.btnMore).performClick();
        // The dialog is the latest one shown, a MaterialDialog whose custom view holds the
        // download controls.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
    }

    /** Runs the main looper, where FileDownloader posts its callbacks with a delay, until done or ms passed. */
    private static void await(BooleanSupplier done, long ms) throws InterruptedException {
        // Each round runs up to 50 ms of main-looper tasks, then sleeps 10 ms so download threads
        // can progress. It returns early once done holds. Callers assert afterwards, so a timeout
        // shows up as a failed assertion.
        for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    private void downloadBook(RecyclerView rv, int pos, int book, int chapters) throws Exception {
        View dialog = openDialog(rv, pos);
        Button action = dialog.findViewById(R.id.action_btn);
        action.performClick();
        // The first click starts the book and flips the button text.
        assertEquals("Pause", action.getText().toString());
        View image = dialog.findViewById(R.id.image);
        // image becoming visible marks that the whole book finished.
        await(() -> image.getVisibility() == View.VISIBLE, 20000);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.Totaltext).getVisibility());
        ProgressBar all = dialog.findViewById(R.id.all_pb);
        // After completion the overall bar is hidden but keeps its max and progress.
        assertEquals(View.GONE, all.getVisibility());
        assertEquals(chapters, all.getMax());
        assertEquals(chapters - 1, all.getProgress()); // the last chapter shows the done view instead
        assertEquals(View.GONE, dialog.findViewById(R.id.download_pb).getVisibility());
        for (int c = 1; c <= chapters; c++) {
            // Each chapter is saved under external storage as book_chapter.mp3 and must hold the
            // served bytes.
            File f = new File(Environment.getExternalStorageDirectory(), "Android/Data/com.BelriTro.AudioBibleV2/" + book + "_" + c + ".mp3");
            assertArrayEquals(f.getPath(), bytes(book, c), Files.readAllBytes(f.toPath()));
        }
    }

    @Test
    public void startDownloadsEveryChapterOfTheBookAndShowsDoneView() throws Exception {
        grant();
        // Positions map to books by offset: an old-list position is the book number minus 1, and a
        // new-list position is the book number minus 40.
        downloadBook(OldTestamentFragment.recyclerView, 7, 8, 4);   // Ruth
        downloadBook(OldTestamentFragment.recyclerView, 30, 31, 1); // then Obadiah: its first tap starts it
        downloadBook(NewTestamentFragment.recyclerView, 25, 65, 1); // Jude
        downloadBook(NewTestamentFragment.recyclerView, 23, 63, 1); // then 2 John
    }

    @Test
    public void startWithoutStoragePermissionToastsOnBothLists() {
        for (RecyclerView rv : new RecyclerView[]{OldTestamentFragment.recyclerView, NewTestamentFragment.recyclerView}) {
            ShadowToast.reset();
            Button action = openDialog(rv, 0).findViewById(R.id.action_btn);
            action.performClick();
            assertEquals(app.getString(R.string.download_permission_denied_toast), ShadowToast.getTextOfLatestToast());
            assertEquals("Start", action.getText().toString());
        }
    }

    @Test
    public void secondClickPausesTheRunningDownload() throws Exception {
        grant();
        pauseAfterFirstChapter(OldTestamentFragment.recyclerView, 16, 17, 10);  // Esther
        // After pausing, each adapter reports idle again.
        assertTrue(((BookCardAdapter) OldTestamentFragment.recyclerView.getAdapter()).idle);
        pauseAfterFirstChapter(NewTestamentFragment.recyclerView, 18, 58, 13); // Hebrews
        assertTrue(((BookListAdapter) NewTestamentFragment.recyclerView.getAdapter()).isIdle);
    }

    private void pauseAfterFirstChapter(RecyclerView rv, int pos, int book, int chapters) throws Exception {
        View dialog = openDialog(rv, pos);
        Button action = dialog.findViewById(R.id.action_btn);
        TextView status = dialog.findViewById(R.id.downloadtext);
        action.performClick();
        // Waits for the first chapter's "Downloaded " status before pausing.
        await(() -> status.getText().toString().startsWith("Downloaded "), 20000);
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Downloaded "));
        action.performClick();
        assertEquals("Start", action.getText().toString());
        await(() -> false, 1000); // the chapter in flight may still complete; the rest must not start
        assertEquals(View.GONE, dialog.findViewById(R.id.image).getVisibility());
        // The book's last chapter must not be on disk, showing the pause stopped the queue before
        // the end.
        assertFalse(new File(Environment.getExternalStorageDirectory(),
                "Android/Data/com.BelriTro.AudioBibleV2/" + book + "_" + chapters + ".mp3").exists());
    }
}
