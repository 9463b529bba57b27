/*
 * Starts or pauses a chapter download run when the dialog's action button is tapped. Each instance
 * is built from either a DownloadDialogListener or a DownloadButtonListener, and the button
 * listener case is handled first and returns. On the dialog path an idle adapter with storage
 * permission resets the total bar, relabels the button pause, clears idle and calls startDownload
 * with the card's 1-based book number; without permission only a toast appears. A busy adapter is
 * set idle and the tasks of activeListener are paused.
 */
package com.BelriTro.AudioBibleV2;

import android.view.View;
import android.widget.Toast;

import com.liulishuo.filedownloader.FileDownloader;

class DownloadActionListener implements View.OnClickListener {
    final DownloadDialogListener dialogListener;
    /**
     * Exactly one of the two fields is non-null, fixed by the constructor used.
     */
    final DownloadButtonListener listener;

    DownloadActionListener(DownloadDialogListener dialogListener) {
        this.dialogListener = dialogListener;
        this.listener = null;
    }

    DownloadActionListener(DownloadButtonListener listener) {
        this.dialogListener = null;
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            if (listener.adapter.isIdle) {
                if (listener.hasWritePermission()) {
                    // run download
                    listener.adapter.totalProgress.setProgress(0);
                    listener.adapter.actionButton.setText(App.getAppContext().getResources().getString(R.string.pause));
                    listener.adapter.isIdle = false;
                    listener.adapter.logBookSelection("Downloading new Book No.", String.valueOf(listener.position + 40));
                    // Layout position 0 maps to book 1, matching chaptersPerBook.
                    listener.adapter.startDownload(listener.holder.getLayoutPosition() + 1);
                } else {
                    Toast.makeText(App.getAppContext(), R.string.download_permission_denied_toast, Toast.LENGTH_SHORT).show();
                }
            } else {
                listener.adapter.actionButton.setText(App.getAppContext().getResources().getString(R.string.start));
                listener.adapter.isIdle = true;
                // stop the downloads of this listener
                FileDownloader.getImpl().pause(listener.adapter.downloadListener);
            }
            return;
        }
        if (dialogListener.adapter.idle) {
            if (dialogListener.adapter.hasStoragePermission()) {

                // reset the total progress before a new download run
                dialogListener.adapter.totalProgressBar.setProgress(0);
                // while downloading the button offers pause
                dialogListener.adapter.actionButton.setText(App.getAppContext().getResources().getString(R.string.pause));

                // Clearing idle before startDownload means a second tap during the run takes the
                // pause branch.
                dialogListener.adapter.idle = false;
                dialogListener.adapter.startDownload(dialogListener.holder.getLayoutPosition() + 1);
            } else {
                Toast.makeText(App.getAppContext(), R.string.download_permission_denied_toast, Toast.LENGTH_SHORT).show();
            }
        } else {
            dialogListener.adapter.actionButton.setText(App.getAppContext().getResources().getString(R.string.start));
            dialogListener.adapter.idle = true;
            // Pausing by activeListener stops every task of the current batch; idle is already
            // true, so the next tap starts a new run with a new listener.
            FileDownloader.getImpl().pause(BookCardAdapter.activeListener);
        }
    }
}
