/*
 * Handles a tap on a book card's more button. It shows an interstitial ad, logs the tap, and on
 * Android 6.0 and later asks for storage write permission if it is not yet granted. It then
 * switches the adapter to sequential downloads and opens a dialog built from the downloader
 * layout. The dialog's views are stored in the adapter's shared fields so the download listener
 * updates this dialog. Finally it hands the action button to DownloadActionListener.
 */
package com.BelriTro.AudioBibleV2;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;

@SuppressWarnings("ALL")
class DownloadButtonListener implements View.OnClickListener {
    final RecyclerView.ViewHolder holder;
    /**
     * Card position captured when the card was bound; position + 40 is the book number logged.
     */
    final int position;
    final BookListAdapter adapter;

    DownloadButtonListener(BookListAdapter adapter, int position, RecyclerView.ViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    final boolean hasWritePermission() {
        return ContextCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }


    @Override
    public void onClick(final View view) {
        App.showInterstitialAd(MainActivity.interstitialAd);
        adapter.logBookSelection("Clicked Download button in book " ,String.valueOf(position + 40));
        // LOLLIPOP_MR1 is API 22, so this covers API 23 and later, where permissions are granted
        // at run time. The request returns at once, and the dialog below opens whether or not it
        // is granted.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!hasWritePermission())
                ActivityCompat.requestPermissions((Activity) view.getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        (adapter).isBulkDownload = true;
        // show dialogue view:
        MaterialDialog mDialog = new MaterialDialog.Builder(view.getContext())
                .title(App.getAppContext().getResources().getString(R.string.download) + " " + ((BookListAdapter.BookViewHolder) holder).titleText.getText())
                .customView(R.layout.downloader, true)
                .show();
        // find progress bar
        adapter.downloadProgress = (ProgressBar) mDialog.getCustomView().findViewById(R.id.download_pb);
        adapter.totalProgress = (ProgressBar) mDialog.getCustomView().findViewById(R.id.all_pb);
        adapter.actionButton = (Button) mDialog.getCustomView().findViewById(R.id.action_btn);
        adapter.statusText = (TextView) mDialog.getCustomView().findViewById(R.id.downloadtext);
        // set context of download
        adapter.statusText.setText(App.getAppContext().getResources().getString(R.string.start_Downloading) + " " + adapter.chaptersPerBook[holder.getLayoutPosition() + 1] + " " + App.getAppContext().getResources().getString(R.string.chapters_small));

        adapter.totalText = (TextView) mDialog.getCustomView().findViewById(R.id.Totaltext);
        adapter.completedImage = (ImageView) mDialog.getCustomView().findViewById(R.id.image);
        adapter.totalProgressText = (TextView) mDialog.getCustomView().findViewById(R.id.Totalprogress);

        // The button's listener gets this object and so has access to the adapter, position and
        // holder.
        adapter.actionButton.setOnClickListener(new DownloadActionListener(this));
    }
}
