/*
 * Shows one card per book with its name, picture and, once the Bible content is installed, how
 * many of its chapters are marked as listened to, read from the Bible table. Tapping the picture
 * opens the Book screen for that book. Tapping the more button hands off to
 * DownloadButtonListener, which opens a dialog and stores that dialog's views in this adapter's
 * shared fields. Those fields must be set before startDownload runs, because it and its listener
 * write to them. startDownload queues one audio download per chapter, and one listener per call
 * moves the dialog's progress on as each chapter finishes.
 */
package com.BelriTro.AudioBibleV2;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import com.BelriTro.AudioBibleV2.data.BibleDatabase;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class BookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // number of chapters per book; index 0 is unused
    int [] chaptersPerBook = {0,28,16,24,21,28,16,16,13,6,6,4,4,5,3,6,4,3,1,13,5,5,3,5,1,1,1,22} ;
    /**
     * Only the size of this list is read, so it must not be longer than bookNames or the 27
     * entries of bookImages.
     */
    List<Object> items;
    private int lastPosition = -1;
    String[] bookNames = App.getAppContext().getResources().getStringArray(R.array.Books_Array_new_only);
    Integer [ ] bookImages = {R.drawable.gospels,R.drawable.gospels,R.drawable.gospels,R.drawable.gospels,R.drawable.duetro,R.drawable.paul,R.drawable.paul,R.drawable.paul,R.drawable.paul
            ,R.drawable.paul,R.drawable.paul,R.drawable.paul,R.drawable.paul,R.drawable.paul,R.drawable.paul,R.drawable.paul,R.drawable.paul,R.drawable.paul,R.drawable.paul,R.drawable.james,
            R.drawable.peter,R.drawable.peter,R.drawable.john,R.drawable.john,R.drawable.john,R.drawable.duetro,R.drawable.john};
    /**
     * startDownload replaces this on every call. Every callback returns early unless task.getListener() is
     * the listener held here at that moment.
     */
    FileDownloadListener downloadListener;
    private int chapterCount;
    boolean isBulkDownload;
    Button actionButton;
    ProgressBar downloadProgress;
    boolean isIdle = true;
    TextView statusText;
    TextView totalText;
    ProgressBar totalProgress;
    ImageView completedImage;
    TextView totalProgressText;
    private FirebaseAnalytics analytics;

    public BookListAdapter(List<Object> itemList) {
        items = itemList;
    }

    /**
     * Adds brightness to the offset of the red, green and blue rows and leaves alpha alone; with
     * 100 a pixel (20, 40, 60) becomes (120, 140, 160), and results past 255 are clamped by
     * ColorMatrix.
     */
    public static ColorMatrixColorFilter createBrightnessFilter(int brightness) {
        ColorMatrix brightnessMatrix = new ColorMatrix();
        float[] mat = new float[]{
                1,0,0,0,brightness,
                0,1,0,0,brightness,
                0,0,1,0,brightness,
                0,0,0,1,0};
        brightnessMatrix.set(mat);
        ColorMatrix imageMatrix = new ColorMatrix();
        imageMatrix.set(brightnessMatrix);
        return new ColorMatrixColorFilter(imageMatrix);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // analytics is only assigned here, so logBookSelection works only after at least one
        // holder has been created.
        analytics = FirebaseAnalytics.getInstance(App.getAppContext());
        switch (viewType) {
            case 0:
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_card_big, parent, false);
                return new BookViewHolder(v) {
                };
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int listPosition) {
        // here you can set the view data based on element position
        BookViewHolder mHolder = ((BookViewHolder) holder);
        // animate setting
        Animation animation = AnimationUtils.loadAnimation(
                mHolder.itemView.getContext(), (listPosition > lastPosition) ? R.anim.up_from_bottom
                        : R.anim.down_from_top);
        // Cards moving past the last bound position rise from the bottom and earlier ones drop
        // from the top, so the animation follows the scroll direction.
        mHolder.itemView.startAnimation(animation);
        lastPosition = listPosition;
        // set title text
        mHolder.titleText.setText(bookNames[listPosition]);
        mHolder.bookImage.setImageResource(bookImages[listPosition]);
        mHolder.bookImage.setColorFilter(androidx.core.content.ContextCompat.getColor(App.getAppContext(), R.color.md_black_1000),android.graphics.PorterDuff.Mode.SCREEN);
        // set progress data
        if (App.getProgressStore().getInstalled()) {
            BibleDatabase db = new BibleDatabase(App.getAppContext());
            db.openDatabase();
            // Selects one row per chapter of the book by matching verse 1; column 5 being 1 marks
            // that chapter as done.
            String tableString = "select * from Bible where book = " + (listPosition + 40)  + " and verse = 1 " ;
            Cursor cursor = db.runQuery(tableString);
            if (cursor.moveToFirst()){
                int progress = 0;
                do{
                    // increment progress value
                    if (cursor.getInt(5) == 1){
                        progress += 1;
                    }
                    // The text is rewritten on every row, so the last row leaves the final count:
                    // 3 flagged rows out of 5 show "3/5" and keep the done icon hidden, while 5 of
                    // 5 show it. With no rows neither view is touched and a recycled card keeps
                    // its old state.
                    mHolder.progressText.setText(App.getAppContext().getString(R.string.progress_card_view) + " " + progress + "/" + cursor.getCount());
                    if (progress == cursor.getCount()){
                        // set progress image to complete
                        mHolder.progressImage.setVisibility(View.VISIBLE);
                    }else{
                        // set progress image to incomplete
                        mHolder.progressImage.setVisibility(View.GONE);
                    }
                } while(cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }else{
            // Progress cannot be known before install, so the done icon is hidden.
            mHolder.progressImage.setVisibility(View.GONE);
        }

        // change theme for card View book images (Big screen)
        if (App.getProgressStore().getTheme() == 1){
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
                    matrix);
            // Dark theme swaps the screen-blend tint set above for greyscale and brightens the
            // more button so it stays visible.
            mHolder.bookImage.setColorFilter(filter);
            mHolder.moreButton.setColorFilter(createBrightnessFilter(100));
        }
        // set listener to image - to start displaying current selected book
        mHolder.bookImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                App.showInterstitialAd(MainActivity.interstitialAd);
                if (App.getProgressStore().getInstalled()) {
                    // set intent values: book, play command
                    Intent book2Intent = new Intent(view.getContext(), Book.class);
                    // points to the index in extra
                    book2Intent.putExtra("index", listPosition + 40);
                    // Book is opened with the database book number, p + 40, not the card position.
                    book2Intent.putExtra("position", 1); // just used for initializing, doesn't have any meaning for us
                    logBookSelection("clicked new Book No.", String.valueOf(listPosition + 40));
                    view.getContext().startActivity(book2Intent);
                } else {
                    App.showToast(App.getAppContext().getResources().getString(R.string.Loading_dialogue_context));
                }
            }
        });
        // set click listener for more button
        mHolder.moreButton.setOnClickListener(new DownloadButtonListener(this, listPosition, holder));
    }

    final boolean startDownload(int listPosition) {
        // Replacing the listener first makes callbacks from any earlier queue fail their identity
        // check, so they no longer touch the current dialog.
        downloadListener = createDownloadListener();
        // use manual start method - set parameters for calling download method
        FileDownloadQueueSet downloadQueueSet = new FileDownloadQueueSet(downloadListener);

        // define tasks for media downloading
        List<BaseDownloadTask> tasks = new ArrayList<>();
        // completed() compares against chapterCount, so it is set before any task can report; with
        // p = 1 it is 28, and so is the bar's maximum.
        chapterCount = chaptersPerBook[listPosition];
        // set totalProgress and statusText:
        totalProgress.setMax(chaptersPerBook[listPosition]);
        // set statusText text:
        statusText.setText(App.getAppContext().getResources().getString(R.string.downloading) + " " + 0 + "/" + chaptersPerBook[listPosition]);

        for (int i = 1; i <= chaptersPerBook[listPosition]; i++) {
            // One task per chapter: p = 1 gives files 40/1.mp3 to 40/28.mp3, saved as 40_1.mp3 and
            // so on, tagged "401" to "4028".
            BaseDownloadTask task = FileDownloader.getImpl().create(App.transformText(App.getAppContext().getResources().getString(R.string.media_uri)) + ((listPosition) + 39) + "/" + (i) + ".mp3");
            task.setPath(Environment.getExternalStorageDirectory() + "/Android/Data/com.BelriTro.AudioBibleV2/" + ((listPosition) + 39) + "_" + (i) + ".mp3");
            task.setTag(((listPosition) + 39) + Integer.toString(i));
            tasks.add(task);
        }

        // Turns off the per-byte progress callbacks for these tasks, leaving the other callbacks
        // in charge of the UI.
        downloadQueueSet.disableCallbackProgressTimes();

        // set fetching queue:
        downloadQueueSet.setAutoRetryTimes(1);
        // add task list
        if (isBulkDownload) {
            // Bulk mode downloads one chapter at a time; otherwise all chapters start in parallel.
            downloadQueueSet.downloadSequentially(tasks);
        } else {
            downloadQueueSet.downloadTogether(tasks);
        }
        // start manual fetch
        downloadQueueSet.start();
        return true;
    }

    private FileDownloadListener createDownloadListener() {
        // listeners:
        return new FileDownloadListener() {
            @Override
            protected void started(BaseDownloadTask task) {
                if (task.getListener() != downloadListener)
                    return;
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                if (task.getListener() != downloadListener)
                    return;

                // Each completion first checks whether it would bring the count to chapterCount.
                // With 4 chapters, the first three raise the bar to 3. The fourth sees 3 + 1 == 4
                // and switches the dialog to its finished view instead of adding to the bar.
                if ((totalProgress.getProgress() + 1) != chapterCount) {
                    // A chapter already on disk counts toward the total without the completion
                    // toast.
                    if (task.isReusedOldFile()) {
                        actionButton.setText((App.getAppContext().getResources().getString(R.string.pause)));
                        totalProgress.setProgress(totalProgress.getProgress() + 1);
                        // set statusText text
                        statusText.setText(App.getAppContext().getResources().getString(R.string.downloaded) + " " + totalProgress.getProgress() + "/" + chapterCount);
                    } else {
                        totalProgress.setProgress(totalProgress.getProgress() + 1);
                        actionButton.setText((App.getAppContext().getResources().getString(R.string.pause)));
                        // set statusText text
                        statusText.setText(App.getAppContext().getResources().getString(R.string.downloaded) + " " + totalProgress.getProgress() + "/" + chapterCount);
                        App.showToast(App.getAppContext().getResources().getString(R.string.downlaod_completed_toast));
                    }
                } else {
                    // Hide Progress bars and change target imageView when the task is finished
                    downloadProgress.setVisibility(View.GONE);
                    totalProgress.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                    totalText.setVisibility(View.VISIBLE);
                    completedImage.setVisibility(View.VISIBLE);
                    totalProgressText.setVisibility(View.GONE);
                    // Marks the dialog as no longer downloading once the last chapter is in.
                    isIdle = true;
                }
            }

            @Override
            protected void warn(BaseDownloadTask task) {
                if (task.getListener() != downloadListener)
                    return;
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                if (task.getListener() != downloadListener)
                    return;
                // change actionButton text
                actionButton.setText(App.getAppContext().getResources().getString(R.string.pause));
                String rawString = Integer.toString(soFarBytes) + " bytes | So far Downloaded";
            }

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                if (task.getListener() != downloadListener)
                    return;
                // Before a task connects its byte size is unknown, so the bar spins without a
                // value.
                downloadProgress.setIndeterminate(true);
                String rawString = task.getTag() + " | ";
            }

            @Override
            protected void connected(BaseDownloadTask task, String etag, boolean isResumeAvailable, int current, int total) {
                // The base class is notified before the identity check, so it runs even for tasks
                // from a replaced listener.
                super.connected(task, etag, isResumeAvailable, current, total);
                if (task.getListener() != downloadListener)
                    return;
                downloadProgress.setIndeterminate(true);
                String rawString = task.getTag() + " | ";
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                if (task.getListener() != downloadListener)
                    return;
                downloadProgress.setIndeterminate(false);
                // On pause the status shows the chapters finished so far, and the button offers to
                // start again.
                statusText.setText(App.getAppContext().getResources().getString(R.string.downloaded) + " " + totalProgress.getProgress() + "/" + chapterCount);
                actionButton.setText(App.getAppContext().getResources().getString(R.string.start));
            }

            @Override
            protected void retry(BaseDownloadTask task, Throwable e, int soFarBytes, int totalBytes) {
                super.retry(task, e, soFarBytes, totalBytes);
                if (task.getListener() != downloadListener)
                    return;
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                if (task.getListener() != downloadListener)
                    return;
                // Only a toast is shown; the progress views keep their current state.
                App.showToast(App.getAppContext().getResources().getString(R.string.error_download_toast));
            }
        };
    }

    /**
     * Sends a Firebase select_content event with id as item id, value as item name and "Button" as
     * content type.
     */
    public void logBookSelection(String id, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, value);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Button");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        String message = "Sent id = " + id + " and name = " + value;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops any running entrance animation so a recycled view does not carry it into its next
        // position.
        holder.itemView.clearAnimation();
    }

    // View Holder for book list1/2 class:
    public static class BookViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        ImageView bookImage;
        ImageButton moreButton;
        private final TextView progressText;
        private final ImageView progressImage;


        public BookViewHolder(View view) {
            super(view);
            bookImage = (ImageView) view.findViewById(R.id.img);
            moreButton = (ImageButton) view.findViewById(R.id.btnMore);
            progressText = (TextView) view.findViewById(R.id.progress_txt);
            progressImage = (ImageView) view.findViewById(R.id.progress_img);
            // The done icon is chosen once, when the holder is created, based on the theme at that
            // moment.
            if (App.getProgressStore().getTheme() == 1)
                progressImage.setImageResource(R.drawable.progress_dark);
            else
                progressImage.setImageResource(R.drawable.completedprogress);
            titleText = (TextView) view.findViewById(R.id.title);
        }
    }
}
