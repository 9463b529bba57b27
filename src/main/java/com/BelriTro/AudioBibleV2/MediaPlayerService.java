/*
 * Runs audio playback of one book chapter at a time as an Android service, streaming each chapter
 * or playing a matching local file, with the chosen book and chapter read from AppPreferences.
 * Playback requests come in four ways: service start intents (often from notification buttons),
 * MediaSession transport callbacks, in-app broadcasts caught by the registered receivers, and
 * MediaPlayer callbacks such as prepared and completion. Each path changes the shared mediaPlayer,
 * the isPrepared flag and the stored indices, then rebuilds the notification. Outcomes go back out
 * as "BTS" broadcasts. Receivers and the phone listener are set up in onCreate and removed in
 * onDestroy. Starting playback needs a stored book and chapter and audio focus.
 */
package com.BelriTro.AudioBibleV2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.BelriTro.AudioBibleV2.data.AppPreferences;

import java.io.File;
import java.io.IOException;

/**
 * The service is the listener for every MediaPlayer event and for audio focus changes, so all
 * player events and focus changes arrive on this one instance.
 */
public class MediaPlayerService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener,
        AudioManager.OnAudioFocusChangeListener {
    /**
     * Static, so it is shared by every instance. It is set by pause actions and cleared by
     * resumeFromSavedPosition. Call hang-up and focus regain check it so they don't restart audio
     * the user paused.
     */
    public static boolean userPaused = false;
    AppPreferences preferences;
    /**
     * Indexed by the same book index as bookImages, to give the notification text and the session
     * album name.
     */
    String[] bookNames = App.getAppContext().getResources().getStringArray(R.array.Books_Array_2_zeroStarted);
    /**
     * Holds 67 drawable ids, indexed directly by the stored book index (0 to 66). Slot 0 holds 0
     * instead of a drawable.
     */
    Integer[] bookImages = new Integer[] {
            0,
            R.drawable.gensis,
            R.drawable.moses,
            R.drawable.levi,
            R.drawable.nums,
            R.drawable.duetro,
            R.drawable.joshua,
            R.drawable.judges,
            R.drawable.ruth,
            R.drawable.sam1,
            R.drawable.sam2,
            R.drawable.kings,
            R.drawable.kings,
            R.drawable.chron,
            R.drawable.chron,
            R.drawable.ezra,
            R.drawable.nehamia,
            R.drawable.ester,
            R.drawable.job,
            R.drawable.psalms,
            R.drawable.proverbs_ecclesiastes,
            R.drawable.proverbs_ecclesiastes,
            R.drawable.songs,
            R.drawable.ishia,
            R.drawable.jermiah,
            R.drawable.lamenataion,
            R.drawable.ezkial,
            R.drawable.daniel,
            R.drawable.hosea,
            R.drawable.joel,
            R.drawable.duetro,
            R.drawable.obadiah,
            R.drawable.jonah,
            R.drawable.micah,
            R.drawable.nahum,
            R.drawable.habkok,
            R.drawable.zephan,
            R.drawable.taorah,
            R.drawable.zecharia,
            R.drawable.duetro,
            R.drawable.gospels,

            R.drawable.gospels,
            R.drawable.gospels,
            R.drawable.gospels,
            R.drawable.duetro,
            R.drawable.paul,
            R.drawable.paul,
            R.drawable.paul,
            R.drawable.paul,
            R.drawable.paul,
            R.drawable.paul,
            R.drawable.paul,
            R.drawable.paul,
            R.drawable.paul,
            R.drawable.paul,
            R.drawable.paul,
            R.drawable.paul,
            R.drawable.paul,
            R.drawable.paul,
            R.drawable.james,
            R.drawable.peter,
            R.drawable.peter,
            R.drawable.john,
            R.drawable.john,
            R.drawable.john,
            R.drawable.duetro,
            R.drawable.john
    };
    /**
     * Set only when a ringing or active call pauses audio that was playing. It is cleared when the
     * phone returns to idle.
     */
    private boolean pausedByCall = false;
    /**
     * Last chapter number per book. It has 67 entries, indexed like bookImages, and
     * skipToNextChapter uses it as the upper bound.
     */
    private int[] chaptersPerBook = new int[] {0, 50, 40, 27, 36, 34, 24, 21, 4, 31, 24, 22, 25, 29, 36, 10, 13, 10,
            42, 150, 31, 12, 8, 66, 52, 5, 48, 12, 14, 3, 9, 1, 4, 7, 3, 3, 3, 2, 14, 4, 28, 16, 24, 21,
            28, 16, 16, 13, 6, 6, 4, 4, 5, 3, 6, 4, 3, 1, 13, 5, 5, 3, 5, 1, 1, 1, 22};
    /**
     * Replaced on every prepareMediaPlayer call. It is set to null after a permanent loss of audio
     * focus, so most callers check for null first.
     */
    private MediaPlayer mediaPlayer;
    // Used to pause/resume MediaPlayer
    private int savedPosition;
    // Binder given to clients
    private final IBinder binder = new LocalBinder();
    /**
     * Volatile so the progress thread sees the stop request that skip, destroy and similar paths
     * write on the main thread.
     */
    volatile boolean progressStopped = false;
    /**
     * Latest buffering percentage, 0 to 100, reported by onBufferingUpdate.
     */
    private int bufferPercent = 0;
    /**
     * Volatile reference to the current progress loop. Each loop exits once it finds this no
     * longer points to itself, so at most one keeps writing after a restart.
     */
    private volatile Runnable progressRunnable;
    private AudioManager audioManager;
    /**
     * True only from onPrepared until a skip, stop, new audio request or permanent focus loss.
     * Play and pause handlers check it so they don't call start or pause on an unprepared player.
     */
    private boolean isPrepared = false;

    // Indices for skipping chapters and books.
    private int chapterIndex;
    /**
     * Set from preferences in onStartCommand, prepareMediaPlayer and the new-audio receiver.
     * updateMediaSessionMetadata reads this field, not preferences.
     */
    private int bookIndex;

    /**
     * Only assigned and checked in initMediaSession and onStartCommand. On Lollipop and later,
     * being non-null marks the session as already created.
     */
    private MediaSessionManager mediaSessionManager;
    private MediaSessionCompat mediaSession;
    /**
     * handleActionIntent calls these, and they in turn run the session callback set up in
     * initMediaSession.
     */
    private MediaControllerCompat.TransportControls transportControls;

    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;

    public MediaPlayerService() {
    }

    /*
    * ACTION_AUDIO_BECOMING_NOISY -- change in audio outputs -- BroadcastReceiver
    */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // pause audio on ACTION_AUDIO_BECOMING_NOISY

            pausePlayback();
            // The notification switches to the play icon even when nothing was playing, because
            // pausePlayback does nothing in that case.
            updateNotification(PlaybackState.PAUSED);
        }
    };


    /**
     * Stops and resets the player without releasing it. Afterwards isPrepared is false, so play
     * and pause requests are ignored until new audio is prepared.
     */
    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                stopMediaPlayer();
                mediaPlayer.reset();
                isPrepared = false;
            updateNotification(PlaybackState.PAUSED);
        }
    };

    /**
     * Resumes from the position stored in preferences, not from where the player last stopped.
     */
    private BroadcastReceiver playReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // only resume once the player is prepared
            if (isPrepared) {
                resumeFromSavedPosition();
                updateNotification(PlaybackState.PLAYING);
            }
        }
    };

    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isPrepared) {
                pausePlayback();

                // Marking the pause as the user's keeps a call ending or focus regain from
                // restarting playback.
                userPaused = true;
                updateNotification(PlaybackState.PAUSED);
            }
        }
    };

    /**
     * The notification shows the pause icon at once, even though the next chapter is still
     * preparing asynchronously.
     */
    private BroadcastReceiver nextReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // play next audio if it exists
            skipToNextChapter();
            updateNotification(PlaybackState.PLAYING);
        }
    };

    /**
     * Triggers a seek to the position that was already written to preferences.
     */
    private BroadcastReceiver seekReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // seek audio if it exists.
            seekIfBuffered();
            updateNotification(PlaybackState.PLAYING);
        }
    };

    private BroadcastReceiver previousReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // play previous audio/chapter if it exists.
            skipToPreviousChapter();
            updateNotification(PlaybackState.PLAYING);
        }
    };

    /**
     * Reads the indices that were just written to preferences, so senders must store the book and
     * chapter before broadcasting the new-audio action.
     */
    private BroadcastReceiver playNewAudioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both fields are overwritten, which also changes the book used for session metadata.
            chapterIndex = new AppPreferences(getApplicationContext()).getAudioIndex();
            bookIndex = new AppPreferences(getApplicationContext()).getBookIndex();

            //PlayNewAudio
            if ((bookIndex != -1 && chapterIndex != -1) && bookIndex <= 66) {

                //stop the mediaPlayer
                stopMediaPlayer();

                //reset mediaPlayer
                mediaPlayer.reset();

                // initialize and start the mediaPlayer
                prepareMediaPlayer();
                updateNotification(PlaybackState.PLAYING);
            } else {
                // Stops the service when nothing was selected or the book index is above 66, the
                // last index of the book arrays.
                stopSelf();
            }
        }
    };

    /**
     * Each register method matches one exact action string. All are called from onCreate and
     * paired with unregisterReceiver in onDestroy.
     */
    private void registerPlayReceiver() {
        IntentFilter filter = new IntentFilter("com.BelriTro.AudioBibleV2.ACTION_PLAY");
        registerReceiver(playReceiver, filter);
    }

    private void registerSeekReceiver() {
        IntentFilter filter = new IntentFilter("com.BelriTro.AudioBibleV2.ACTION_SEEK");
        registerReceiver(seekReceiver, filter);
    }

    private void registerStopReceiver() {
        IntentFilter filter = new IntentFilter("com.BelriTro.AudioBibleV2.ACTION_STOP");
        registerReceiver(stopReceiver, filter);
    }

    private void registerPreviousReceiver() {
        IntentFilter filter = new IntentFilter("com.BelriTro.AudioBibleV2.ACTION_PREVIOUS");
        registerReceiver(previousReceiver, filter);
    }

    private void registerPauseReceiver() {
        IntentFilter filter = new IntentFilter("com.BelriTro.AudioBibleV2.ACTION_PAUSE");
        registerReceiver(pauseReceiver, filter);
    }

    private void registerNextReceiver() {
        IntentFilter filter = new IntentFilter("com.BelriTro.AudioBibleV2.ACTION_NEXT");
        registerReceiver(nextReceiver, filter);
    }

    private void registerPlayNewAudioReceiver() {
        IntentFilter filter = new IntentFilter("com.BelriTro.AudioBibleV2.PlayNewAudio");
        registerReceiver(playNewAudioReceiver, filter);
    }

    /**
     * The system sends this action when audio output is about to become more public, for example
     * when headphones are unplugged.
     */
    private void registerNoisyReceiver() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, filter);
    }

    //Handle incoming phone calls
    private void listenForPhoneState() {
        // The listener is kept in a field so onDestroy can detach it with LISTEN_NONE.
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                //TelephonyManager state
                // int CALL_STATE_IDLE : 0     -- device not in call. no calls ringing or waiting
                // int CALL_STATE_RINGING: 1   -- device calls ringing
                // int CALL_STATE_OFFHOOK: 2   -- device active call or dialing a number
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        //check if media player in use
                        if (mediaPlayer != null) {
                            if (pausedByCall && !userPaused) {
                                //resume from saved position
                                resumeFromSavedPosition();
                            }
                            pausedByCall = false;
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        // if at least one call exists, pause
                        if (mediaPlayer != null) {
                            // Only a call that stops playing audio sets the flag.
                            if (mediaPlayer.isPlaying()) pausedByCall = true;
                            pausePlayback();
                        }
                        break;
                }
            }
        };
        // Call state callbacks begin only after this registration, which happens once, in
        // onCreate.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Does nothing unless the player exists and is playing. In that case no position is saved and
     * no pause broadcast is sent.
     */
    private void pausePlayback() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // The position is saved before the broadcast, so a listener reacting to the pause sees
            // the current value in preferences.
            savedPosition = mediaPlayer.getCurrentPosition();
            new AppPreferences(getApplicationContext()).setPosition(savedPosition);
            // Tells the rest of the app that playback paused.
            sendBroadcast(new Intent("com.BelriTro.AudioBibleV2.BTS.pause"));

        }
    }

    // Starts the prepared player and saves duration and position every second while it plays
    private void startPlayback() {
        // Requires a prepared player, so calling this before onPrepared has no effect.
        if (!mediaPlayer.isPlaying() && isPrepared) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Playback speed can only be set on Android M and later. On older versions the
                // chapter plays at normal speed.
                mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(App.getProgressStore().getPlaybackSpeed()));
            }
            mediaPlayer.start();
            progressStopped = false;
            // This preferences object is also read later by seekIfBuffered.
            preferences = new AppPreferences(getApplicationContext());
            // Writes duration and position to preferences about once a second while playing, so
            // stored values can lag by up to a second. The loop ends when progressStopped is set,
            // a newer thread replaces progressRunnable or mediaPlayer becomes null.
            progressRunnable = new Runnable() {
                public void run() {
                    // A null player ends the loop, for example after a permanent focus loss.
                    // Exceptions, including interruption of sleep, are printed and the loop
                    // continues.
                    while (mediaPlayer != null) {
                        try {
                            if (progressStopped || progressRunnable != this) return;
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            preferences.setDuration(mediaPlayer.getDuration());
                            preferences.setPosition(mediaPlayer.getCurrentPosition());
                            }
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.out.println("interrupt exeption" + e);
                        }
                    }
                }
            };
            // Runs on a plain background thread, so the one-second sleep never blocks the main
            // thread.
            new Thread(progressRunnable).start();
        }
    }

    /**
     * Stores the AudioManager in a field, which tells onDestroy whether there is focus to abandon.
     * Returns true only when permanent music focus was granted.
     */
    private boolean requestAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * PLAYING shows a pause button that sends ACTION_PAUSE, and PAUSED shows a play button that
     * sends ACTION_PLAY. Expects a stored book index from 0 to 66, since it indexes both book
     * arrays.
     */
    private void updateNotification(PlaybackState playbackstatus) {
        int notificationAction = android.R.drawable.ic_media_pause;
        PendingIntent play_pauseAction = null;
        // This local copy is read fresh from preferences and shadows the field, so the
        // notification follows the stored book even when the field has not been updated.
        int bookIndex = new AppPreferences(getApplicationContext()).getBookIndex();

        //Build a new notification according to the current state of the MediaPlayer
        if (playbackstatus == PlaybackState.PLAYING) {
            notificationAction = android.R.drawable.ic_media_pause;
            //create the pause action
            play_pauseAction = buildActionIntent(1);
        } else if (playbackstatus == PlaybackState.PAUSED) {
            notificationAction = android.R.drawable.ic_media_play;
            //create the play action
            play_pauseAction = buildActionIntent(0);
        }

        // Slot 0 of bookImages holds 0, not a drawable.
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), bookImages[bookIndex]);

        // Create a new Notification
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        // Not ongoing, so the user can swipe the notification away.
        notificationBuilder.setOngoing(false);
        // Change the way Compact notifications are displayed in the Android UI
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        mediaStyle.setMediaSession(mediaSession.getSessionToken());
        // The indices follow the order the actions are added below: previous, play/pause, next.
        mediaStyle.setShowActionsInCompactView(0, 1, 2);

        notificationBuilder.setStyle(mediaStyle);
        notificationBuilder
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.notif)
                .setContentTitle(this.getString(R.string.Chapter) + " " + new AppPreferences(getApplicationContext()).getAudioIndex())
                .setContentText(bookNames[bookIndex])
                .setContentInfo("")
                .setShowWhen(true)
                .addAction(android.R.drawable.ic_media_previous, "com.BelriTro.AudioBibleV2.BTS.prev", buildActionIntent(3))
                .addAction(notificationAction, "com.BelriTro.AudioBibleV2.BTS.pause", play_pauseAction)
                .addAction(android.R.drawable.ic_media_next, "com.BelriTro.AudioBibleV2.BTS.next", buildActionIntent(2));


        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id 101 as cancelNotification, so each call replaces the single player
        // notification.
        notificationManager.notify(101, notificationBuilder.build());
    }

    /**
     * Marks the player unprepared and stops the progress loop before changing chapters. The new
     * chapter starts when the async prepare calls onPrepared.
     */
    private void skipToNextChapter() {
        progressStopped = true;
        isPrepared = false;
        int bookIndex = new AppPreferences(getApplicationContext()).getBookIndex();
        int chapterIndex = new AppPreferences(getApplicationContext()).getAudioIndex();
        // Stays inside the book. For example, with book 1 having 50 chapters, chapter 49 becomes
        // 50, but chapter 50 stays 50 and is prepared again. Moving into the next book never
        // happens here.
        if (chapterIndex != -1 && chapterIndex < chaptersPerBook[bookIndex]) {
            chapterIndex = chapterIndex + 1;
        }
        // Saved before prepareMediaPlayer because that method reads the book and chapter from
        // preferences.
        new AppPreferences(getApplicationContext()).setIndices(bookIndex, chapterIndex);
        stopMediaPlayer();
        mediaPlayer.reset();
        // The next event and a play event both go out before preparation starts.
        sendBroadcast(new Intent("com.BelriTro.AudioBibleV2.BTS.next"));
        sendBroadcast(new Intent("com.BelriTro.AudioBibleV2.BTS.play"));
        prepareMediaPlayer();
    }

    /**
     * Mirrors skipToNextChapter but steps one chapter back within the same book.
     */
    private void skipToPreviousChapter() {
        progressStopped = true;
        isPrepared = false;
        int bookIndex = new AppPreferences(getApplicationContext()).getBookIndex();
        int chapterIndex = new AppPreferences(getApplicationContext()).getAudioIndex();
        // Chapters 0 and 1 are left as they are. For example, chapter 5 becomes 4, while chapter 1
        // stays 1 and is prepared again.
        if (chapterIndex != -1 && (chapterIndex != 0 && chapterIndex != 1)) {
            chapterIndex = chapterIndex - 1;
        }
        new AppPreferences(getApplicationContext()).setIndices(bookIndex, chapterIndex);
        stopMediaPlayer();
        mediaPlayer.reset();
        sendBroadcast(new Intent("com.BelriTro.AudioBibleV2.BTS.prev"));
        sendBroadcast(new Intent("com.BelriTro.AudioBibleV2.BTS.play"));
        prepareMediaPlayer();
    }

    /**
     * Seeks only while the player is playing and prepared, to the position held in preferences.
     */
    private void seekIfBuffered() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            if (isPrepared && preferences.getPosition() > bufferPercent) {
                mediaPlayer.seekTo(preferences.getPosition());
            }
        }
    }

    /**
     * Clears userPaused first, so a later call hang-up or focus regain may resume playback again.
     */
    private void resumeFromSavedPosition() {
        userPaused = false;
        // Seeks to the position stored in preferences before starting. Each resume starts a new
        // progress thread, and the previous one ends at its next check once progressRunnable no
        // longer refers to it.
        if (!mediaPlayer.isPlaying()) {
            AppPreferences prefs = new AppPreferences(getApplicationContext());
            // Uses the position saved by pausePlayback or the progress loop, so it may be up to a
            // second behind the actual stop point.
            mediaPlayer.seekTo(prefs.getPosition());
            mediaPlayer.start();
            progressStopped = false;
            progressRunnable = new Runnable() {
                public void run() {
                    while (mediaPlayer != null) {
                        try {
                            if (progressStopped || progressRunnable != this) {
                                return;
                            }
                            prefs.setDuration(mediaPlayer.getDuration());
                            prefs.setPosition(mediaPlayer.getCurrentPosition());
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                            System.out.println("interrupt exeption" + e);
                        }
                    }
                }
            };
            new Thread(progressRunnable).start();
            // Sent only when playback actually restarted; nothing is sent if the player was
            // already playing.
            sendBroadcast(new Intent("com.BelriTro.AudioBibleV2.BTS.play"));
        }
    }

    /**
     * Returns true only if the system reports the release as granted.
     */
    private boolean abandonAudioFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    /**
     * Removes the notification posted by updateNotification under the same id 101.
     */
    private void cancelNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(101);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes other than these four cases are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (mediaPlayer == null) prepareMediaPlayer();
                else if (!mediaPlayer.isPlaying() && !userPaused) mediaPlayer.start();
                // Full volume is restored after gain, which undoes the 0.1 level set when ducking.
                mediaPlayer.setVolume(1.0f, 1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback and release media player
                if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                // The player is released here and rebuilt by prepareMediaPlayer on the next focus
                // gain.
                mediaPlayer.release();
                mediaPlayer = null;
                isPrepared = false;
                break;
            // A transient loss pauses without saving the position or sending the pause broadcast,
            // unlike pausePlayback.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop playback. We don't release the media player because playback
                // is likely to resume
                if (mediaPlayer.isPlaying()) mediaPlayer.pause();
                break;
            // Volume drops to a tenth while ducking and returns to full on the next focus gain.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing at an attenuated level
                if (mediaPlayer.isPlaying() && !userPaused) mediaPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }

    /**
     * A completed chapter behaves like pressing next: the completion broadcast goes out first,
     * then the next chapter is stored and prepared.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) { //broadcast to next button to perform same function
        sendBroadcast(new Intent("com.BelriTro.AudioBibleV2.BTS.completed"));
        skipToNextChapter();
        // Refreshes the session metadata from the current bookIndex field and the chapter stored
        // in preferences.
        updateMediaSessionMetadata();
    }

    /**
     * Returning false marks the error as unhandled, which makes MediaPlayer then call
     * onCompletion, so a failed chapter moves on to the next one.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Stops the player only when the app reports no network.
        if (!App.isNetworkAvailable()) mediaPlayer.stop();
        String errorMessage;
        if (what == MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK) {
            errorMessage = "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra;
        } else if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            errorMessage = "MEDIA ERROR SERVER DIED " + extra;
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            errorMessage = "MEDIA ERROR UNKNOWN " + extra;
        }
        return false;
    }

    /**
     * Sets isPrepared before startPlayback because startPlayback does nothing for a player that is
     * not prepared.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        //Invoked when the media source is ready for playback
        isPrepared = true;
        startPlayback();
        // The prepared broadcast is sent after playback has been started.
        sendBroadcast(new Intent("com.BelriTro.AudioBibleV2.BTS.prepared"));
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {

    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    /**
     * Called repeatedly while streaming.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
    }

    /**
     * Half of the smaller side. For example, a 400×300 bitmap gives min(200, 150) = 150.
     */
    public int getThumbnailSize(Bitmap bitmap) {
        return Math.min(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Runs once per service instance, before any onStartCommand, so every receiver is registered
     * before intents arrive.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Perform one-time setup procedures

        // Manage incoming phone calls during playback.
        // Pause MediaPlayer on incoming call,
        // Resume on hang up.
        listenForPhoneState();

        //Pause on headphones disconnect
        registerNoisyReceiver();

        //Listen for new Audio to play
        registerPlayNewAudioReceiver();

        //Notification Broadcasts
        registerNextReceiver();
        registerPauseReceiver();
        registerPreviousReceiver();
        registerStopReceiver();
        registerPlayReceiver();
        registerSeekReceiver();
    }

    /**
     * Releases resources in order: the progress loop flag, the player, audio focus, the session,
     * the phone listener, the notification and finally every receiver registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the progress loop at its next check, even while the player still exists.
        progressStopped = true;
        if (mediaPlayer != null) {
            stopMediaPlayer();
            mediaPlayer.release();
        }
        // Focus is only abandoned if requestAudioFocus ran and set audioManager.
        if (audioManager != null) abandonAudioFocus();
        if (mediaSession != null) mediaSession.release();
        //Disable the PhoneStateListener
        if (phoneStateListener != null) telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        cancelNotification();

        //Unregister BroadcastReceivers
        unregisterReceiver(noisyReceiver);
        // unregisterReceiver throws for a receiver that was not registered, so this list must stay
        // matched with onCreate.
        unregisterReceiver(playNewAudioReceiver);
        unregisterReceiver(pauseReceiver);
        unregisterReceiver(nextReceiver);
        unregisterReceiver(previousReceiver);
        unregisterReceiver(stopReceiver);
        unregisterReceiver(playReceiver);
        unregisterReceiver(seekReceiver);
    }

    /**
     * Must find a stored book and chapter, or it stops at once with START_NOT_STICKY. Otherwise it
     * requests focus, sets up the session and player when needed, then handles the intent's
     * action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            //Load the saved book and chapter
            AppPreferences prefs = new AppPreferences(getApplicationContext());
            int audioIndex = prefs.getAudioIndex();
            // The field is set here, before initMediaSession, because that method reads it to
            // build the session metadata.
            bookIndex = prefs.getBookIndex();
            // stopSelf only asks the system to stop the service, so with nothing saved to play
            // onStartCommand ends here.
            if (bookIndex == -1 || audioIndex == -1) {
                stopSelf();
                return START_NOT_STICKY;
            }
        } catch (NullPointerException e) {
            stopSelf();
        }

        //Request audio focus
        if (!requestAudioFocus()) {
            //Could not gain focus
            stopSelf();
        }

        // On Lollipop and later, the session and player are set up only on the first start, since
        // initMediaSession sets mediaSessionManager. Later starts, such as notification button
        // taps, only handle the action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mediaSessionManager == null) {
                try {
                    initMediaSession();
                    prepareMediaPlayer();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    stopSelf();
                }
                updateNotification(PlaybackState.PLAYING);
            }
            // Action intents from notification buttons are passed on to the session transport
            // controls here.
            handleActionIntent(intent);
        } else {
            try {
                initMediaSession();
                prepareMediaPlayer();
            } catch (RemoteException e) {
                e.printStackTrace();
                stopSelf();
            }
            updateNotification(PlaybackState.PLAYING);
            handleActionIntent(intent);
        }
        // Returns the default Service start result.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Chooses a local file when one exists for the stored book and chapter, otherwise streams it.
     * Preparation is asynchronous, and playback starts from onPrepared.
     */
    private void prepareMediaPlayer() {
        // A new player is created on every call, and the previous one is released.
        if (mediaPlayer != null) mediaPlayer.release();
        // Every listener is attached to each new player, because the previous player and its
        // listeners were released.
        mediaPlayer = new MediaPlayer();
        //Set up the MediaPlayer event listeners
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnInfoListener(this);
        //Reset so that the MediaPlayer is not pointing to another data source
        mediaPlayer.reset();

        // Must be set before preparing, so playback runs on the music stream that audio focus was
        // requested for.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // Set the data source to the mediaFile location
            //if the file exists, start playing from the file, otherwise just stream it
            AppPreferences prefs = new AppPreferences(getApplicationContext());
            int audioIndex = prefs.getAudioIndex();
            bookIndex = prefs.getBookIndex();
            // For example, book 1 chapter 3 looks for 1_3.mp3 under the app folder in external
            // storage.
            String path = Environment.getExternalStorageDirectory() + "/Android/Data/com.BelriTro.AudioBibleV2/" + bookIndex + "_" + audioIndex + ".mp3";
            if (new File(path).exists()) {
                mediaPlayer.setDataSource(path);
            } else {
                // The stream address is the transformed media_uri resource followed by book and
                // chapter, for example 1/3.mp3 for book 1 chapter 3.
                mediaPlayer.setDataSource(App.transformText(this.getString(R.string.media_uri)) + bookIndex + "/" + audioIndex + ".mp3");
            }
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
        }
        // Returns at once, and onPrepared or onError is called later.
        mediaPlayer.prepareAsync();
    }

    /**
     * Creates an active session that handles transport controls, sets its metadata and attaches
     * the callback that all transport actions go through.
     */
    private void initMediaSession() throws RemoteException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later, a second call does nothing. Below Lollipop, each call creates
            // a new session.
            if (mediaSessionManager != null) return;
            mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        }
        // Create a new MediaSession
        mediaSession = new MediaSessionCompat(getApplicationContext(), "AudioPlayer");
        //Get MediaSessions transport controls
        transportControls = mediaSession.getController().getTransportControls();
        //set MediaSession -> ready to receive media commands
        mediaSession.setActive(true);
        //indicate that the MediaSession handles transport control commands
        // through its MediaSessionCompat.Callback.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        //Set mediaSession's MetaData
        updateMediaSessionMetadata();

        // Attach Callback to receive MediaSession updates
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            // Only calls the default behavior.
            @Override
            public void onSeekTo(long position) {
                super.onSeekTo(position);
            }

            // Pauses only a prepared player. Otherwise it shows a toast for buffering or for a
            // network problem, depending on whether the network is available.
            @Override
            public void onPause() {
                super.onPause();
                if (isPrepared) {
                    pausePlayback();
                    updateNotification(PlaybackState.PAUSED);
                } else {
                    if (App.isNetworkAvailable()) {
                        Toast.makeText(App.getAppContext(), R.string.Still_buffering, Toast.LENGTH_SHORT).show();
                    } else {
                        App.showToast(MediaPlayerService.this.getString(R.string.mediaPlayerNetworkErrorMessage));
                    }
                }
            }

            // Resumes only a prepared player, with the same buffering and network toasts as
            // onPause when it is not prepared.
            @Override
            public void onPlay() {
                super.onPlay();
                // only resume once the player is prepared
                if (isPrepared) {
                    resumeFromSavedPosition();
                    updateNotification(PlaybackState.PLAYING);
                } else {
                    if (App.isNetworkAvailable()) {
                        Toast.makeText(App.getAppContext(), R.string.Still_buffering, Toast.LENGTH_SHORT).show();
                    } else {
                        App.showToast(MediaPlayerService.this.getString(R.string.mediaPlayerNetworkErrorMessage));
                    }
                }

            }

            // The metadata is refreshed right after the chapter index is saved, so the session
            // shows the new chapter while it prepares.
            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                // play next audio if it exists
                isPrepared = false;
                skipToNextChapter();
                updateMediaSessionMetadata();
                updateNotification(PlaybackState.PLAYING);
            }

            // Mirrors onSkipToNext for the previous chapter.
            @Override
            public void onSkipToPrevious() {
                isPrepared = false;
                super.onSkipToPrevious();
                // play previous audio if it exists
                skipToPreviousChapter();
                updateMediaSessionMetadata();
                updateNotification(PlaybackState.PLAYING);
            }

            // onDestroy does the rest of the cleanup after stopSelf.
            @Override
            public void onStop() {
                super.onStop();
                //Stop the service, remove notification on stop
                cancelNotification();
                stopSelf();
            }
        });
    }

    /**
     * Null intents, such as a restart without an intent, and intents with no action are ignored.
     */
    private void handleActionIntent(Intent actionIntent) {
        if (actionIntent == null || actionIntent.getAction() == null) return;

        String actionString = actionIntent.getAction();

        // Action names are compared case-insensitively. Play and pause reach the player only when
        // it is prepared.
        if (actionString.equalsIgnoreCase("com.BelriTro.AudioBibleV2.ACTION_PLAY")) {
            if (isPrepared) transportControls.play();
            else if (App.isNetworkAvailable())
                Toast.makeText(App.getAppContext(), R.string.Still_buffering, Toast.LENGTH_SHORT).show();
            else App.showToast(this.getString(R.string.mediaPlayerNetworkErrorMessage));

        } else if (actionString.equalsIgnoreCase("com.BelriTro.AudioBibleV2.ACTION_PAUSE")) {
            // userPaused is set after the pause call, whose callback pauses playback only when the
            // player is prepared.
            if (isPrepared) {
                transportControls.pause();
                userPaused = true;
            } else if (App.isNetworkAvailable())
                Toast.makeText(App.getAppContext(), R.string.Still_buffering, Toast.LENGTH_SHORT).show();
            else App.showToast(this.getString(R.string.mediaPlayerNetworkErrorMessage));
        } else if (actionString.equalsIgnoreCase("com.BelriTro.AudioBibleV2.ACTION_NEXT")) {
            // isPrepared is cleared here so play and pause requests arriving during the skip are
            // rejected.
            isPrepared = false;
            transportControls.skipToNext();

        } else if (actionString.equalsIgnoreCase("com.BelriTro.AudioBibleV2.ACTION_PREVIOUS")) {
            isPrepared = false;
            transportControls.skipToPrevious();

        } else if (actionString.equalsIgnoreCase("com.BelriTro.AudioBibleV2.ACTION_STOP")) {
            // Leads to onStop in the session callback, which removes the notification and stops
            // the service.
            transportControls.stop();
        }
    }

    /**
     * A player that exists but is not playing is left as it is.
     */
    private void stopMediaPlayer() {
        if (mediaPlayer == null) return;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    /**
     * Numbers 0 to 3 map to play, pause, next and previous. The number is also used as the
     * PendingIntent request code.
     */
    private PendingIntent buildActionIntent(int actionNumber) {
        //Build a pending intent that starts this service with the given action,
        //which then feeds the intent to the mediaSessionCompat transport controls.
        Intent newIntent = new Intent(this, MediaPlayerService.class);

        String action = null;
        switch (actionNumber) {
            case 0:
                //play
                action = "com.BelriTro.AudioBibleV2.ACTION_PLAY";
                break;
            case 1:
                //pause
                action = "com.BelriTro.AudioBibleV2.ACTION_PAUSE";
                break;
            case 2:
                //next track
                action = "com.BelriTro.AudioBibleV2.ACTION_NEXT";
                break;
            case 3:
                //PREVIOUS
                action = "com.BelriTro.AudioBibleV2.ACTION_PREVIOUS";
                break;
            default:
                // Any other number gives null, which leaves that notification action without a
                // click intent.
                return null;
        }
        newIntent.setAction(action);
        // The PendingIntent starts this service, so taps arrive in onStartCommand and then
        // handleActionIntent.
        return PendingIntent.getService(this, actionNumber, newIntent, 0);
    }

    /**
     * Reads the bookIndex field for the artwork and album name, but reads the chapter number from
     * preferences.
     */
    private void updateMediaSessionMetadata() {
        //Update the current metadata
        Bitmap albumArt = BitmapFactory.decodeResource(getResources(), bookImages[bookIndex]);

        // Crops the book image to a square half the size of its smaller side.
        int s = getThumbnailSize(albumArt);
        Bitmap mediaThumbnail = ThumbnailUtils.extractThumbnail(albumArt, s, s);

        // The artist field carries the chapter label, and the title is left empty.
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, mediaThumbnail)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, this.getString(R.string.Chapter) + " " + new AppPreferences(getApplicationContext()).getAudioIndex())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, bookNames[bookIndex])
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "")
                .build());
    }

    /**
     * Only updateNotification reads these values, to pick the icon and the action on the middle
     * button.
     */
    public enum PlaybackState {
        PLAYING,
        PAUSED
    }

    /**
     * Gives bound clients in the same process direct access to this running service instance.
     */
    public class LocalBinder extends Binder {
        public MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }
}
