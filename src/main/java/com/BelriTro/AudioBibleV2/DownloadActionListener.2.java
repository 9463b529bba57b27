package com.BelriTro.AudioBibleV2;

import android.view.View;
import android.widget.Toast;

/**
 * Toggles between starting and stopping a download, using the adapter-wide isIdle flag.
 */
class DownloadActionListener implements View.OnClickListener {
    final DownloadButtonListener listener;

    DownloadActionListener(DownloadButtonListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener.adapter.isIdle) {
            // Checked again here because the request made when the dialog opened may still be
            // pending or may have been refused.
            if (listener.hasWritePermission()) {
                // run download
                listener.adapter.totalProgress.setProgress(0);
                listener.adapter.actionButton.setText(App.getAppContext().getResources().getString(R.string.pause));
                listener.adapter.isIdle = false;
                listener.adapter.logBookSelection("Downloading new Book No.", String.valueOf(listener.position + 40));
                // The + 1 matches the 1-based indexing of chaptersPerBook that startDownload
                // expects.
                listener.adapter.startDownload(listener.holder.getLayoutPosition() + 1);
            } else {
                Toast.makeText(App.getAppContext(), R.string.download_permission_denied_toast, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Returns the button to start mode before the listener's downloads are stopped.
            listener.adapter.actionButton.setText(App.getAppContext().getResources().getString(R.string.start));
            listener.adapter.isIdle = true;
            // stop the downloads of this listener
            e.d.a.r.e().a(listener.adapter.downloadListener);
        }
    }
}
