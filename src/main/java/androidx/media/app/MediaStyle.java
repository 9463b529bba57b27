/*
 * Turns a notification builder's actions into media-notification content. The setters only store
 * state, and apply, makeContentView and makeBigContentView read that state when the builder
 * builds. From API 21, apply hands the compact indices and session token to a platform
 * Notification.MediaStyle, and both view methods return null. Below API 21, the generate methods
 * inflate the templates and add one button per action. The generate methods read mBuilder, so the
 * style must first be passed to the builder's setStyle, as the tests do before calling them
 * directly.
 */
package androidx.media.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.media.session.MediaSession;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationBuilderWithBuilderAccessor;
import androidx.core.app.NotificationCompat;
import androidx.media.R;

/**
 * Builds media notification content. On API 21 and up the platform MediaStyle is applied; below
 * that, layouts are filled by hand with RemoteViews.
 */
public class MediaStyle extends NotificationCompat.Style {
    /**
     * Read only by fillInMediaStyle, so below API 21 the token has no effect.
     */
    MediaSessionCompat.Token mToken;
    /**
     * Below API 21 this shows the cancel button in both generated views and also makes apply mark
     * the notification ongoing.
     */
    boolean mShowCancelButton;
    PendingIntent mCancelButtonIntent = null;
    /**
     * Positions in mBuilder.mActions. Null means the compact view gets no action buttons.
     */
    int[] mActionsToShowInCompact = null;

    private RemoteViews generateMediaActionButton(NotificationCompat.Action action) {
        PendingIntent intent = action.getActionIntent();
        // An action with no intent still shows its icon, but tapping it does nothing.
        boolean tombstone = intent == null;
        // Every action gets its own RemoteViews inflated from notification_media_action, which the
        // callers add into the template's media_actions container one after another.
        RemoteViews button = new RemoteViews(mBuilder.mContext.getPackageName(), R.layout.notification_media_action);
        button.setImageViewResource(R.id.action0, action.getIcon());
        if (!tombstone) {
            button.setOnClickPendingIntent(R.id.action0, action.getActionIntent());
        }
        // RemoteViews.setContentDescription only exists from API 15.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            button.setContentDescription(R.id.action0, action.getTitle());
        }
        return button;
    }

    @Override
    public RemoteViews makeContentView(NotificationBuilderWithBuilderAccessor builder) {
        // Returns null on API 21 and up, because apply(builder) sets the platform style there instead.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? null : generateContentView();
    }

    @Override
    public RemoteViews makeBigContentView(NotificationBuilderWithBuilderAccessor builder) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? null : generateBigContentView();
    }

    int getBigContentViewLayoutResource(int num) {
        // Three or fewer actions use the narrow layout. For example, 3 gives narrow, while 4 or 5
        // give the wide one.
        return num <= 3 ? R.layout.notification_template_big_media_narrow : R.layout.notification_template_big_media;
    }

    /**
     * The compact view uses one layout whatever the number of actions.
     */
    int getContentViewLayoutResource() {
        return R.layout.notification_template_media;
    }

    /**
     * Below API 21 the only effect is setOngoing(true) when the cancel button is shown, which
     * keeps the user from swiping the notification away.
     */
    @Override
    public void apply(NotificationBuilderWithBuilderAccessor builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Notification.Builder notifBuilder = builder.getBuilder();
            Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
            fillInMediaStyle(mediaStyle);
            notifBuilder.setStyle(mediaStyle);
        } else if (this.mShowCancelButton) {
            builder.getBuilder().setOngoing(true);
        }
    }

    Notification.MediaStyle fillInMediaStyle(Notification.MediaStyle mediaStyle) {
        // Both fields are optional, and an unset one leaves the style default.
        if (this.mActionsToShowInCompact != null) {
            mediaStyle.setShowActionsInCompactView(this.mActionsToShowInCompact);
        }
        if (this.mToken != null) {
            // getToken yields the platform token object that the platform style needs. The cast
            // holds because this method is only reached from apply's API 21 branch.
            mediaStyle.setMediaSession((MediaSession.Token) this.mToken.getToken());
        }
        return mediaStyle;
    }

    RemoteViews generateContentView() {
        RemoteViews view = applyStandardTemplate(false, getContentViewLayoutResource(), true);
        // Counted once before the loop and used as the bound for each compact slot.
        int originalActions = this.mBuilder.mActions.size();
        // At most 3 compact indices are used, so a list of 5 indices shows only the first 3.
        int numActionsInCompact = this.mActionsToShowInCompact == null ? 0 : Math.min(this.mActionsToShowInCompact.length, 3);
        // Clears whatever the template put in media_actions, so only the buttons added below
        // remain.
        view.removeAllViews(R.id.media_actions);
        if (numActionsInCompact > 0) {
            for (int i = 0; i < numActionsInCompact; i++) {
                // Throws when there are more compact entries than actions. For example, 3 indices
                // with 2 actions fail at i=2 and report max 1.
                if (i >= originalActions) {
                    throw new IllegalArgumentException(String.format("setShowActionsInCompactView: action %d out of bounds (max %d)", i, originalActions - 1));
                }
                // The stored value, not i, picks the action. Indices {4, 0, 1} over six actions
                // show actions 4, 0 and 1 in that order.
                RemoteViews button = generateMediaActionButton(this.mBuilder.mActions.get(this.mActionsToShowInCompact[i]));
                view.addView(R.id.media_actions, button);
            }
        }
        // mShowCancelButton swaps end_padder for the cancel button, which fires mCancelButtonIntent.
        if (this.mShowCancelButton) {
            view.setViewVisibility(R.id.end_padder, View.GONE);
            view.setViewVisibility(R.id.cancel_action, View.VISIBLE);
            view.setOnClickPendingIntent(R.id.cancel_action, this.mCancelButtonIntent);
            // The alpha for the cancel icon comes from the cancel_button_image_alpha integer
            // resource.
            view.setInt(R.id.cancel_action, "setAlpha", this.mBuilder.mContext.getResources().getInteger(R.integer.cancel_button_image_alpha));
        } else {
            view.setViewVisibility(R.id.end_padder, View.VISIBLE);
            view.setViewVisibility(R.id.cancel_action, View.GONE);
        }
        return view;
    }

    RemoteViews generateBigContentView() {
        // The expanded layout takes at most 5 actions, and any action past the fifth is dropped.
        int actionCount = Math.min(this.mBuilder.mActions.size(), 5);
        // The clipped count picks the layout: 6 actions clip to 5 and get the wide layout, while 2
        // actions get the narrow one.
        RemoteViews view = applyStandardTemplate(false, getBigContentViewLayoutResource(actionCount), false);
        view.removeAllViews(R.id.media_actions);
        if (actionCount > 0) {
            for (int i = 0; i < actionCount; i++) {
                RemoteViews button = generateMediaActionButton(this.mBuilder.mActions.get(i));
                view.addView(R.id.media_actions, button);
            }
        }
        // Unlike the compact view, end_padder is left as the layout sets it; only cancel_action is
        // toggled.
        if (this.mShowCancelButton) {
            view.setViewVisibility(R.id.cancel_action, View.VISIBLE);
            view.setInt(R.id.cancel_action, "setAlpha", this.mBuilder.mContext.getResources().getInteger(R.integer.cancel_button_image_alpha));
            view.setOnClickPendingIntent(R.id.cancel_action, this.mCancelButtonIntent);
        } else {
            view.setViewVisibility(R.id.cancel_action, View.GONE);
        }
        return view;
    }

    /**
     * Returns this so calls can chain, as in new
     * MediaStyle().setMediaSession(token).setShowActionsInCompactView(0, 1).
     */
    public MediaStyle setMediaSession(MediaSessionCompat.Token token) {
        this.mToken = token;
        return this;
    }

    /**
     * Called with no arguments, the varargs parameter stores an empty array, which shows no
     * compact buttons, the same as never calling it.
     */
    public MediaStyle setShowActionsInCompactView(int... indices) {
        // The array itself is stored, so later writes to it change what is shown.
        this.mActionsToShowInCompact = indices;
        return this;
    }
}
