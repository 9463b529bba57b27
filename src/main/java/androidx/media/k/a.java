package androidx.media.k;

import android.app.Notification;
import android.app.PendingIntent;
import android.media.session.MediaSession;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.RemoteViews;

import androidx.core.app.NotificationBuilderWithBuilderAccessor;
import androidx.core.app.NotificationCompat;
import androidx.media.R;

/**
 * Builds media notification content. On API 21 and up the platform MediaStyle is applied; below
 * that, layouts are filled by hand with RemoteViews.
 */
public class a extends NotificationCompat.Style {
    MediaSessionCompat.Token f;
    boolean g;
    PendingIntent h_3 = null;
    int[] e = null;

    private RemoteViews a(NotificationCompat.Action action) {
        PendingIntent intent = action.getActionIntent();
        // An action with no intent still shows its icon, but tapping it does nothing.
        boolean tombstone = intent == null;
        RemoteViews button = new RemoteViews(mBuilder.mContext.getPackageName(), R.layout.notification_media_action);
        button.setImageViewResource(R.id.action0, action.getIcon());
        if (!tombstone) {
            button.setOnClickPendingIntent(R.id.action0, action.getActionIntent());
        }
        // RemoteViews.setContentDescription only exists from API 15.
        if (Build.VERSION.SDK_INT >= 15) {
            button.setContentDescription(R.id.action0, action.getTitle());
        }
        return button;
    }

    @Override // androidx.core.app.NotificationCompat.Style
    public RemoteViews makeContentView(NotificationBuilderWithBuilderAccessor builder) {
        // Returns null on API 21 and up, because a(builder) sets the platform style there instead.
        return Build.VERSION.SDK_INT >= 21 ? null : a();
    }

    @Override // androidx.core.app.NotificationCompat.Style
    public RemoteViews makeBigContentView(NotificationBuilderWithBuilderAccessor builder) {
        return Build.VERSION.SDK_INT >= 21 ? null : b();
    }

    int a(int num) {
        // Three or fewer actions use the narrow layout. For example, 3 gives narrow, while 4 or 5
        // give the wide one.
        return num <= 3 ? R.layout.notification_template_big_media_narrow : R.layout.notification_template_big_media;
    }

    int c() {
        return R.layout.notification_template_media;
    }

    @Override // androidx.core.app.NotificationCompat.Style
    public void apply(NotificationBuilderWithBuilderAccessor builder) {
        if (Build.VERSION.SDK_INT >= 21) {
            Notification.Builder notifBuilder = builder.getBuilder();
            Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
            a(mediaStyle);
            notifBuilder.setStyle(mediaStyle);
        } else if (this.g) {
            builder.getBuilder().setOngoing(true);
        }
    }

    Notification.MediaStyle a(Notification.MediaStyle mediaStyle) {
        // Both fields are optional, and an unset one leaves the style default.
        int[] indices = this.e;
        if (indices != null) {
            mediaStyle.setShowActionsInCompactView(indices);
        }
        MediaSessionCompat.Token token = this.f;
        if (token != null) {
            mediaStyle.setMediaSession((MediaSession.Token) token.getToken());
        }
        return mediaStyle;
    }

    RemoteViews b() {
        RemoteViews view = applyStandardTemplate(false, c(), true);
        int originalActions = this.mBuilder.mActions.size();
        // At most 3 compact indices are used, so a list of 5 indices shows only the first 3.
        int numActionsInCompact = this.e == null ? 0 : Math.min(this.e.length, 3);
        view.removeAllViews(R.id.media_actions);
        if (numActionsInCompact > 0) {
            for (int i = 0; i < numActionsInCompact; i++) {
                // Throws when there are more compact entries than actions. For example, 3 indices
                // with 2 actions fail at i=2 and report max 1.
                if (i >= originalActions) {
                    throw new IllegalArgumentException(String.format("setShowActionsInCompactView: action %d out of bounds (max %d)", Integer.valueOf(i), Integer.valueOf(originalActions - 1)));
                }
                RemoteViews button = a(this.mBuilder.mActions.get(this.e[i]));
                view.addView(R.id.media_actions, button);
            }
        }
        // Flag g swaps end_padder for the cancel button, which fires h_3.
        if (this.g) {
            view.setViewVisibility(R.id.end_padder, 8);
            view.setViewVisibility(R.id.cancel_action, 0);
            view.setOnClickPendingIntent(R.id.cancel_action, this.h_3);
            view.setInt(R.id.cancel_action, "setAlpha", this.mBuilder.mContext.getResources().getInteger(R.integer.cancel_button_image_alpha));
        } else {
            view.setViewVisibility(R.id.end_padder, 0);
            view.setViewVisibility(R.id.cancel_action, 8);
        }
        return view;
    }

    RemoteViews a() {
        // The expanded layout takes at most 5 actions, and any action past the fifth is dropped.
        int actionCount = Math.min(this.mBuilder.mActions.size(), 5);
        RemoteViews view = applyStandardTemplate(false, a(actionCount), false);
        view.removeAllViews(R.id.media_actions);
        if (actionCount > 0) {
            for (int i = 0; i < actionCount; i++) {
                RemoteViews button = a(this.mBuilder.mActions.get(i));
                view.addView(R.id.media_actions, button);
            }
        }
        if (this.g) {
            view.setViewVisibility(R.id.cancel_action, 0);
            view.setInt(R.id.cancel_action, "setAlpha", this.mBuilder.mContext.getResources().getInteger(R.integer.cancel_button_image_alpha));
            view.setOnClickPendingIntent(R.id.cancel_action, this.h_3);
        } else {
            view.setViewVisibility(R.id.cancel_action, 8);
        }
        return view;
    }

    public a a(MediaSessionCompat.Token token) {
        this.f = token;
        return this;
    }

    public a a(int... indices) {
        // The array itself is stored, so later writes to it change what is shown.
        this.e = indices;
        return this;
    }
}
