/*
 * Opens the download dialog for a book card when its more button is tapped. It counts toward the
 * interstitial ad, asks for storage permission on API levels above 22 when it is missing, and sets
 * queueMode so downloads run one after another. It then shows a MaterialDialog with the downloader
 * layout, stores its views in the adapter's shared fields and gives the action button a
 * DownloadActionListener, which later starts the run.
 */
package com.BelriTro.AudioBibleV2;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

class DownloadDialogListener implements View.OnClickListener {
    final BookCardAdapter adapter;
    final RecyclerView.ViewHolder holder;

    DownloadDialogListener(BookCardAdapter adapter, RecyclerView.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        //------- Count And show Interstitial Ad-------------------------//
        App.countAndShowAd(MainActivity.interstitialAd);

        //--------WRITE_EXTERNAL_STORAGE----------//
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!adapter.hasStoragePermission()) {
                // The request needs the button's context to be an Activity; it returns at once, so
                // the dialog opens regardless and the action button checks permission again.
                ActivityCompat.requestPermissions((Activity) v.getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }

        adapter.queueMode = true;

        MaterialDialog dialog = new MaterialDialog.Builder(v.getContext())
                .title(App.getAppContext().getResources().getString(R.string.download) +" "+ ((BookCardAdapter.BookViewHolder) holder).title.getText() )
                .customView(R.layout.downloader, true)
                .show();
        // The adapter keeps one set of dialog views, so opening another dialog sends later
        // download callbacks to the new views.
        adapter.downloadProgressBar = (ProgressBar) dialog.getCustomView().findViewById(R.id.download_pb);
        adapter.totalProgressBar = (ProgressBar) dialog.getCustomView().findViewById(R.id.all_pb);
        adapter.actionButton = (Button) dialog.getCustomView().findViewById(R.id.action_btn);

        // status views of the download dialog
        adapter.statusText = (TextView) dialog.getCustomView().findViewById(R.id.downloadtext);
        // Uses the same position + 1 index as startDownload; the first card, position 0, reads
        // chaptersPerBook[1], which is 50.
        adapter.statusText.setText(App.getAppContext().getResources().getString(R.string.start_Downloading) + " "
                + adapter.chaptersPerBook[holder.getLayoutPosition()+1] + " " +App.getAppContext().getResources().getString(R.string.chapters_small) );
        adapter.totalText = (TextView) dialog.getCustomView().findViewById(R.id.Totaltext);
        adapter.doneImage = (ImageView) dialog.getCustomView().findViewById(R.id.image);
        adapter.totalProgressText = (TextView) dialog.getCustomView().findViewById(R.id.Totalprogress);

        adapter.actionButton.setOnClickListener(new DownloadActionListener(this));
    }
}
