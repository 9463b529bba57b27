package com.BelriTro.AudioBibleV2;

import android.view.View;
import android.widget.Toast;

class DownloadActionListener implements View.OnClickListener {
    final DownloadDialogListener dialogListener;

    DownloadActionListener(DownloadDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onClick(View v) {
        // idle lives on the adapter, so a single start/pause state covers all books.
        if (dialogListener.adapter.idle) {
            if (dialogListener.adapter.hasStoragePermission()) {

                // reset the total progress before a new download run
                dialogListener.adapter.totalProgressBar.setProgress(0);
                // while downloading the button offers pause
                dialogListener.adapter.actionButton.setText(App.getContext().getResources().getString(R.string.pause));

                dialogListener.adapter.idle = false;
                // The book number is read at click time from the holder's current position.
                dialogListener.adapter.startDownload(dialogListener.holder.getLayoutPosition() + 1);
            } else {
                Toast.makeText(App.getContext(), R.string.download_permission_denied_toast, Toast.LENGTH_SHORT).show();
            }
        } else {
            dialogListener.adapter.actionButton.setText(App.getContext().getResources().getString(R.string.start));
            dialogListener.adapter.idle = true;
            // Passes the listener of the latest batch started from any adapter, since the field is
            // static.
            e.d.a.r.e().a(BookCardAdapter.activeListener);
        }
    }
}
