/*
 * Shows one card per book in a RecyclerView and drives the chapter audio downloads started from
 * those cards. Binding fills each card's title, image and read-progress line, then wires the image
 * to open the book and the more button to a DownloadDialogListener. That listener stores the
 * dialog's bars, texts and button in this adapter's package fields, and DownloadActionListener
 * then calls startDownload and flips idle. Download callbacks write to those same fields, and the
 * static activeListener marks which batch may still update them. Positions are 0-based, while
 * books, database rows and download paths use the 1-based number position + 1.
 */
package com.BelriTro.AudioBibleV2;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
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

import com.BelriTro.AudioBibleV2.data.BibleDatabase;
import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.core.content.ContextCompat;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the book list.
 */
public class BookCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only its size is read here, as the item count; titles and images come from the arrays below
     * by position.
     */
    List<Object> items;

    //  Download Stuff
    private int chapterCount;
    /**
     * Views of the open download dialog, assigned by DownloadDialogListener; they stay null until
     * a dialog has been shown, so startDownload and the download callbacks depend on that order.
     */
    TextView totalText ,totalProgressText  , statusText;
    ImageView doneImage;
    /**
     * Chapter counts indexed by 1-based book number, with 0 as filler at index 0; book 1 maps to
     * 50 and book 3 to 27, for example. startDownload and the dialog text both look up position +
     * 1.
     */
    int[] chaptersPerBook = {0,50,40,27,36,34,24,21,4,31,24,22,25,29,36,10,13,10,42,150,31,12,8,66,52,5,48,12,14,3,9,1,4,7,3,3,3,2,14,4};
    /**
     * Read once from the application resources when the adapter is built, and indexed by 0-based
     * position when binding.
     */
    String[] bookNames = App.getAppContext().getResources().getStringArray(R.array.Books_Array_old_only);
    ProgressBar downloadProgressBar ,totalProgressBar;
    Button actionButton;
    /**
     * idle is true when no download run is going; the action button starts a run only in that
     * state, and the final completed callback sets it back. queueMode picks sequential over
     * parallel downloads and is set true each time the dialog opens.
     */
    boolean queueMode, idle = true;
    /**
     * Indexed by 0-based position like bookNames; several books share a drawable.
     */
    Integer[] bookImages = {R.drawable.gensis, R.drawable.moses, R.drawable.levi, R.drawable.nums, R.drawable.duetro, R.drawable.joshua, R.drawable.judges, R.drawable.ruth, R.drawable.sam1,
            R.drawable.sam2,R.drawable.kings,R.drawable.kings, R.drawable.chron ,R.drawable.chron,R.drawable.ezra,R.drawable.nehamia, R.drawable.ester,
            R.drawable.job ,R.drawable.psalms ,R.drawable.proverbs_ecclesiastes ,R.drawable.proverbs_ecclesiastes, R.drawable.songs,R.drawable.ishia
            , R.drawable.jermiah, R.drawable.lamenataion ,R.drawable.ezkial ,R.drawable.daniel,R.drawable.hosea , R.drawable.joel ,R.drawable.duetro
            , R.drawable.obadiah , R.drawable.jonah ,R.drawable.micah , R.drawable.nahum ,R.drawable.habkok,R.drawable.zephan,R.drawable.taorah
            ,R.drawable.zecharia ,R.drawable.duetro};

    public BookCardAdapter(List<Object> feedItems) {
        this.items = feedItems;
    }

    /**
     * Builds a filter that adds brightness to the red, green and blue channels and leaves alpha as
     * it is; with 100, a channel value of 50 becomes 150, and results past 255 are clamped by the
     * color matrix. The values are copied into a second ColorMatrix before the filter is made.
     */
    public static ColorMatrixColorFilter brightnessFilter(int brightness) {
        float mat[] = {
                1, 0, 0, 0, brightness,
                0, 1, 0, 0, brightness,
                0, 0, 1, 0, brightness,
                0, 0, 0, 1, 0
        };

        ColorMatrix matrix = new ColorMatrix();

        matrix.set(mat);

        ColorMatrix duplicateMatrix = new ColorMatrix();
        duplicateMatrix.set(matrix);

        ColorMatrixColorFilter matrixColorFilter = new ColorMatrixColorFilter(duplicateMatrix);

        return matrixColorFilter;
    }


    /**
     * Last bound position, used only to choose the direction of the card animation.
     */
    private int lastPosition = -1;

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Every card uses type 0, the only case onCreateViewHolder inflates.
        return 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int i) {
        BookViewHolder holder = (BookViewHolder) viewHolder;
        // Binding a position above the last one, as when scrolling down from 4 to 5, slides the
        // card in from the bottom; a lower position slides it down from the top.
        Animation animation = AnimationUtils.loadAnimation(holder.itemView.getContext(), (i > lastPosition) ? R.anim.up_from_bottom
                : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);
        lastPosition = i;

        holder.title.setText(bookNames[i]);
        holder.image.setImageResource(bookImages[i]);

        //------------------------------------------- Show Progress of readed chapter
        if (App.getProgressStore().getInstalled() == true) {
            int number = 0;
            final BibleDatabase DBHelper = new BibleDatabase(App.getAppContext());
            DBHelper.openDatabase();

            // Counts the verse 1 rows of book i + 1 whose sixth column is 1; after the loop the
            // text reads number/row count, such as 3/50, and the badge is visible only when every
            // row matched.
            Cursor cursor = DBHelper.runQuery("select * from Bible where book = " + (i + 1) + " and verse = 1 ");

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getInt(5) == 1) {
                        number++;
                    }
                    holder.progressText.setText(App.getAppContext().getString(R.string.progress_card_view) + " "+ number +"/"+ cursor.getCount());
                    if (number == cursor.getCount()) {
                        holder.progressImage.setVisibility(View.VISIBLE);
                    }else {
                        holder.progressImage.setVisibility(View.GONE);
                    }
                } while (cursor.moveToNext());
            }

            // A fresh database helper is opened on each bind, so both the cursor and the helper
            // are closed before leaving.
            cursor.close();
            DBHelper.close();
        }else {
            holder.progressImage.setVisibility(View.GONE);
        }

        // In theme 1 the book image turns grayscale and the more button is brightened with
        // brightnessFilter(100); other themes set no filter here.
        if (App.getProgressStore().getTheme() == 1) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            holder.image.setColorFilter(filter);
            holder.moreButton.setColorFilter(brightnessFilter(100));

        }

        // Tapping the image counts toward the interstitial ad, then opens Book with the 1-based
        // book number as index and position 1, or shows a loading toast while content is not
        // installed.
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //------- Count And show Interstitial Ad-------------------------//

                App.countAndShowAd(MainActivity.interstitialAd);

                if (App.getProgressStore().getInstalled() == true) {
                    Intent intent = new Intent(v.getContext(), Book.class);
                    intent.putExtra("index", i + 1);
                    intent.putExtra("position", 1);
                    v.getContext().startActivity(intent);

                } else {
                    App.showToast(App.getAppContext().getResources().getString(R.string.Loading_dialogue_context));
                }

            }
        });


        // A new DownloadDialogListener per bind ties the button to this adapter and this holder,
        // whose layout position picks the book when the dialog opens.
        holder.moreButton.setOnClickListener(new DownloadDialogListener(this ,viewHolder));


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Instantiate FirebaseAnalytics
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(App.getAppContext());
        final RecyclerView.ViewHolder viewHolder;
        // Only type 0 comes from getItemViewType; any other type would return a null holder.
        switch (viewType) {
            case 0:
                View menuItemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_card_big, viewGroup, false);
                viewHolder = new BookViewHolder(menuItemLayoutView) {
                };
                break;
            default:
                viewHolder = null;
                break;
        }
        return viewHolder;
    }



    @Override
    public void onViewDetachedFromWindow(final RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stop the item animation once the view leaves the window
        holder.itemView.clearAnimation();
    }

    /**
     * Looks up the card's views once per created holder; the completed badge follows the theme at
     * creation, so a holder keeps that badge if the theme changes later.
     */
    public static class BookViewHolder extends RecyclerView.ViewHolder {
        ImageView image ;
        ImageButton moreButton;
        private final TextView progressText;
        private final ImageView progressImage;
        TextView title;

        public BookViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.img);
            moreButton = (ImageButton) v.findViewById(R.id.btnMore);
            progressText = (TextView) v.findViewById(R.id.progress_txt);
            progressImage = (ImageView) v.findViewById(R.id.progress_img);
            // night mode uses its own completed-progress image
            if (App.getProgressStore().getTheme() == 1) {
                progressImage.setImageResource(R.drawable.progress_dark);
            } else {
                progressImage.setImageResource(R.drawable.completedprogress);
            }
            title = (TextView) v.findViewById(R.id.title);
        }

    }

    /**
     * True only when WRITE_EXTERNAL_STORAGE is granted; DownloadActionListener checks it before
     * any run starts.
     */
    final boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts one download task per chapter of the 1-based book indexCard and returns true in every
     * case. For indexCard 3 it queues 27 tasks fetching .../3/1.mp3 to .../3/27.mp3 into files
     * 3_1.mp3 to 3_27.mp3 under external storage. totalProgressBar and statusText must already be
     * set by the dialog.
     */
    final boolean startDownload(int indexCard) {
        // Installing the new listener before creating tasks makes every callback from an earlier
        // batch fail the activeListener check.
        activeListener = createDownloadListener();
        final FileDownloadQueueSet downloadSetParallel = new FileDownloadQueueSet(activeListener);
        List<BaseDownloadTask> listDwonlaodsParallel = new ArrayList<>();

        // Get Tasks
        // the chapter count sets the size of the download bar
        chapterCount = chaptersPerBook[indexCard];
        totalProgressBar.setMax(chaptersPerBook[indexCard]);
        statusText.setText(App.getAppContext().getResources().getString(R.string.downloading) + " 0/" + chaptersPerBook[indexCard]);

        for (int i = 1; i <= chaptersPerBook[indexCard]; i++) {
            final BaseDownloadTask taskHigh = FileDownloader.getImpl().create(App.transformText(App.getAppContext().getResources().getString(R.string.media_uri)) + indexCard + "/" + i + ".mp3");
            taskHigh.setPath(Environment.getExternalStorageDirectory() + "/Android/Data/com.BelriTro.AudioBibleV2/" + indexCard + "_" + i + ".mp3");
            // The tag joins book and chapter digits, so book 3 chapter 12 gives "312".
            taskHigh.setTag(indexCard + Integer.toString(i));
            listDwonlaodsParallel.add(taskHigh);
        }
        // Progress callbacks are turned off, each task gets one automatic retry, and queueMode
        // decides between one after another and all at once.
        downloadSetParallel.disableCallbackProgressTimes();
        downloadSetParallel.setAutoRetryTimes(1);
        if (queueMode) {
            downloadSetParallel.downloadSequentially(listDwonlaodsParallel);
        } else {
            downloadSetParallel.downloadTogether(listDwonlaodsParallel);
        }
        downloadSetParallel.start();

        return true;

    }

    // Listener of the current download batch; callbacks of older batches are ignored
    public static FileDownloadListener activeListener;

    /**
     * Every callback first drops tasks whose listener is not activeListener, so only the current
     * batch touches the dialog views and counters.
     */
    private FileDownloadListener createDownloadListener() {
        return new FileDownloadListener() {

            @Override
            protected void started(BaseDownloadTask task) {
                if (task.getListener() != activeListener) {
                    return;
                }
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                if (task.getListener() != activeListener) {
                    return;
                }
                // A pause brings back a determinate chapter bar, reports the chapters done so far
                // and relabels the button start.
                downloadProgressBar.setIndeterminate(false);
                statusText.setText(App.getAppContext().getResources().getString(R.string.downloaded) + " " + totalProgressBar.getProgress() + "/" + chapterCount);
                actionButton.setText(App.getAppContext().getResources().getString(R.string.start));
            }

            @Override
            protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                    super.connected(task, etag, isContinue, soFarBytes, totalBytes);
                if (task.getListener() != activeListener) {
                    return;
                }
                // Connecting and pending both switch the chapter bar to indeterminate.
                downloadProgressBar.setIndeterminate(true);

                String result = "";
                result += task.getTag() + " | ";

            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                if (task.getListener() != activeListener) {
                    return;
                }

                // A failed chapter shows a toast; the counters and idle stay as they are.
                App.showToast(App.getAppContext().getResources().getString(R.string.error_download_toast));

            }

            @Override
            protected void retry(BaseDownloadTask task, Throwable ex, int times, int soFarBytes) {
                super.retry(task, ex, times, soFarBytes);
                if (task.getListener() != activeListener) {
                    return;
                }
            }

            @Override
            protected void completed(BaseDownloadTask task) {
                if (task.getListener() != activeListener) {
                    return;
                }

                //Test is the end to Download All chapters
                if ((totalProgressBar.getProgress() + 1) == chapterCount) {
                    // Progress counts the chapters before this one, so with chapterCount 4 the
                    // fourth completion sees 3 + 1 == 4, hides the bars, button and status, shows
                    // the total text and done image, and sets idle for a new run.
                    downloadProgressBar.setVisibility(View.GONE);
                    totalProgressBar.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                    statusText.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                    totalText.setVisibility(View.VISIBLE);
                    doneImage.setVisibility(View.VISIBLE);
                    totalProgressText.setVisibility(View.GONE);
                    idle = true;
                } else if (task.isReusedOldFile()) {
                    actionButton.setText(App.getAppContext().getResources().getString(R.string.pause));
                    totalProgressBar.setProgress(totalProgressBar.getProgress()+1);
                    statusText.setText(App.getAppContext().getResources().getString(R.string.downloaded) + " " +totalProgressBar.getProgress() + "/" + chapterCount);

                } else {
                    // A newly downloaded chapter advances the count, from 2 to 3 of 27 for
                    // example, and shows the completed toast.
                    totalProgressBar.setProgress(totalProgressBar.getProgress()+1);
                    actionButton.setText(App.getAppContext().getResources().getString(R.string.pause));
                    statusText.setText(App.getAppContext().getResources().getString(R.string.downloaded) + " " +totalProgressBar.getProgress()+ "/" + chapterCount);
                    App.showToast(App.getAppContext().getResources().getString(R.string.downlaod_completed_toast));

                }

            }

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                if (task.getListener() != activeListener) {
                    return;
                }
                downloadProgressBar.setIndeterminate(true);

                String result = "";
                result += task.getTag() + " | ";

            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                if (task.getListener() != activeListener) {
                    return;
                }
                // Progress callbacks relabel the action button pause.
                actionButton.setText(App.getAppContext().getResources().getString(R.string.pause));
                String result = "";
                result += Integer.toString(soFarBytes) + " bytes ";
                result += "| So far Downloaded";

            }

            @Override
            protected void warn(BaseDownloadTask task) {
                if (task.getListener() != activeListener) {
                    return;
                }
            }
        };
    }

}
