package androidx.media.k;

import android.app.Notification;
import android.app.PendingIntent;
import android.media.session.MediaSession;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.RemoteViews;

import androidx.core.app.h;
import androidx.media.g_2;
import androidx.media.i;

/**
 * Builds media notification content. On API 21 and up the platform MediaStyle is applied; below
 * that, layouts are filled by hand with RemoteViews.
 */
public class a extends h.e_2 {
    MediaSessionCompat.Token f;
    boolean g;
    PendingIntent h_3 = null;
    int[] e = null;

    private RemoteViews a(h.a action) {
        PendingIntent intent = action.a();
        // An action with no intent still shows its icon, but tapping it does nothing.
        boolean tombstone = intent == null;
        RemoteViews button = new RemoteViews(a.a.getPackageName(), i.notification_media_action);
        button.setImageViewResource(g_2.action0, action.e());
        if (!tombstone) {
            button.setOnClickPendingIntent(g_2.action0, action.a());
        }
        // RemoteViews.setContentDescription only exists from API 15.
        if (Build.VERSION.SDK_INT >= 15) {
            button.setContentDescription(g_2.action0, action.i());
        }
        return button;
    }

    @Override // androidx.core.app.h.e_2
    public RemoteViews b(androidx.core.app.g_2 builder) {
        // Returns null on API 21 and up, because a(builder) sets the platform style there instead.
        return Build.VERSION.SDK_INT >= 21 ? null : a();
    }

    @Override // androidx.core.app.h.e_2
    public RemoteViews c(androidx.core.app.g_2 builder) {
        return Build.VERSION.SDK_INT >= 21 ? null : b();
    }

    int a(int num) {
        // Three or fewer actions use the narrow layout. For example, 3 gives narrow, while 4 or 5
        // give the wide one.
        return num <= 3 ? i.notification_template_big_media_narrow : i.notification_template_big_media;
    }

    int c() {
        return i.notification_template_media;
    }

    @Override // androidx.core.app.h.e_2
    public void a(androidx.core.app.g_2 builder) {
        if (Build.VERSION.SDK_INT >= 21) {
            Notification.Builder notifBuilder = builder.a();
            Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
            a(mediaStyle);
            notifBuilder.setStyle(mediaStyle);
        } else if (this.g) {
            builder.a().setOngoing(true);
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
            mediaStyle.setMediaSession((MediaSession.Token) token.c());
        }
        return mediaStyle;
    }

    RemoteViews b() {
        RemoteViews view = a(false, c(), true);
        int originalActions = this.a.b_3.size();
        // At most 3 compact indices are used, so a list of 5 indices shows only the first 3.
        int numActionsInCompact = this.e == null ? 0 : Math.min(this.e.length, 3);
        view.removeAllViews(g_2.media_actions);
        if (numActionsInCompact > 0) {
            for (int i = 0; i < numActionsInCompact; i++) {
                // Throws when there are more compact entries than actions. For example, 3 indices
                // with 2 actions fail at i=2 and report max 1.
                if (i >= originalActions) {
                    throw new IllegalArgumentException(String.format("setShowActionsInCompactView: action %d out of bounds (max %d)", Integer.valueOf(i), Integer.valueOf(originalActions - 1)));
                }
                RemoteViews button = a(this.a.b_3.get(this.e[i]));
                view.addView(g_2.media_actions, button);
            }
        }
        // Flag g swaps end_padder for the cancel button, which fires h_3.
        if (this.g) {
            view.setViewVisibility(g_2.end_padder, 8);
            view.setViewVisibility(g_2.cancel_action, 0);
            view.setOnClickPendingIntent(g_2.cancel_action, this.h_3);
            view.setInt(g_2.cancel_action, "setAlpha", this.a.a.getResources().getInteger(androidx.media.h.cancel_button_image_alpha));
        } else {
            view.setViewVisibility(g_2.end_padder, 0);
            view.setViewVisibility(g_2.cancel_action, 8);
        }
        return view;
    }

    RemoteViews a() {
        // The expanded layout takes at most 5 actions, and any action past the fifth is dropped.
        int actionCount = Math.min(this.a.b_3.size(), 5);
        RemoteViews view = a(false, a(actionCount), false);
        view.removeAllViews(g_2.media_actions);
        if (actionCount > 0) {
            for (int i = 0; i < actionCount; i++) {
                RemoteViews button = a(this.a.b_3.get(i));
                view.addView(g_2.media_actions, button);
            }
        }
        if (this.g) {
            view.setViewVisibility(g_2.cancel_action, 0);
            view.setInt(g_2.cancel_action, "setAlpha", this.a.a.getResources().getInteger(androidx.media.h.cancel_button_image_alpha));
            view.setOnClickPendingIntent(g_2.cancel_action, this.h_3);
        } else {
            view.setViewVisibility(g_2.cancel_action, 8);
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
