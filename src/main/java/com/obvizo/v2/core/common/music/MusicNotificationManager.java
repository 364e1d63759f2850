package com.obvizo.v2.core.common.music;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.toutousch.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Builds the media notification for MusicService, keeps it in step with the media session through
 * mCb, and receives its button broadcasts as a BroadcastReceiver.
 */
public class MusicNotificationManager extends BroadcastReceiver {

    private MusicService mMusicService;

    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;

    private MediaControllerCompat.TransportControls mTransportControls;

    private NotificationManagerCompat mNotificationManager;

    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    private final int mNotificationColor;

    private boolean mIsLiveStream;

    private static final int NOTIFICATION_ID = 103;
    private static final int REQUEST_CODE = 100;

    private static final String ACTION_PAUSE = "com.obvizo.toutousch.pause";
    private static final String ACTION_STOP = "com.obvizo.toutousch.stop";
    private static final String ACTION_PLAY = "com.obvizo.toutousch.play";
    private static final String ACTION_PREV = "com.obvizo.toutousch.prev";
    private static final String ACTION_NEXT = "com.obvizo.toutousch.next";

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    private boolean mNotificationDisplayed;

    private String mSectionId;
    private String mPlaylistId;

    /**
     * Constructor for the Media Notification Manager
     * @param musicService A reference to the music service
     */
    public MusicNotificationManager(MusicService musicService) throws RemoteException {
        mMusicService = musicService;
        // Sets mController and mTransportControls, which every later step uses. The callback is
        // not registered yet because mNotificationDisplayed starts false.
        updateSessionToken();

        // The notification's color is a fixed dark gray
        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(musicService);

        String pkg = mMusicService.getPackageName();
        // All five share REQUEST_CODE, but their actions differ, so each PendingIntent is
        // distinct. FLAG_CANCEL_CURRENT replaces any earlier one with the same action, and
        // setPackage keeps the broadcast inside this app.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg),
                            PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg),
                            PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_STOP).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PREV).setPackage(pkg),
                            PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_NEXT).setPackage(pkg),
                            PendingIntent.FLAG_CANCEL_CURRENT);

        // Clears any notification this app left from an earlier instance before a new one is
        // posted under NOTIFICATION_ID.
        mNotificationManager.cancelAll();
    }

    /**
     * Method used to create the media notification
     * The callback and the receiver are registered only if one these conditions are fill :
     *  -  The notification wasn't already displayed
     *  -  The notification was displayed, but for another playlist
     * @param sectionId Id of the section to display
     * @param playlistId Id of the playlist  in the section
     */
    public void startNotification(String sectionId, String playlistId) {

        // A section with the notification player disabled gets no notification, callback or
        // receiver.
        if(Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId))
            return;

        // createNotification returns null unless both values are present, and then nothing is
        // registered or shown.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        // Building the notification also refreshes mSectionId, mPlaylistId and mIsLiveStream from
        // the metadata, so it must run before the check below and before the filter chooses STOP
        // or PAUSE.
        Notification notification = createNotification();

        // mPlaylistId has just been read from the current metadata by createNotification, so this
        // compares the argument with the playing playlist rather than with the previous call's
        // argument.
        if ((!mNotificationDisplayed || !playlistId.equals(mPlaylistId)) && notification != null) { //Start playing for the first time, or switching to another playlist with notification

            mController.registerCallback(mCb);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_NEXT);
            // Live streams get a stop button instead of pause (see addPlayPauseAction), so the
            // receiver listens only for the action that button can send.
            if(mIsLiveStream)
                filter.addAction(ACTION_STOP);
            else
                filter.addAction(ACTION_PAUSE);

            filter.addAction(ACTION_PLAY);
            filter.addAction(ACTION_PREV);
            mMusicService.registerReceiver(this, filter);
        }
        if(notification != null) {
            // Must be set before any later rebuild so setNotificationPlaybackState applies the
            // playing-state details.
            mNotificationDisplayed = true;
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Method used to create Oreo notification channel
     * @param channelId Notification channel ID
     * @param channelName Notification channel name
     * @return channel ID
     */
    @TargetApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName){
        // Called on every build; the id must match the one passed to the notification builder.
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager)GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(chan);
        return channelId;
    }

    /**
     * Method used to clear the Media Notification
     */
    public void stopNotification() {
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            // true also removes the foreground notification.
            mMusicService.stopForegroundForMusicService(true);
            try {
                // unregisterReceiver throws IllegalArgumentException if the receiver was never
                // registered; cancel runs first so the notification is removed either way.
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
        }
    }

    /**
     * Method used to keep an id of the notification's state
     * @param started At which step of the player is the notification
     */
    public void setStarted(boolean started) { mNotificationDisplayed = started; }

    /**
     * Method used to listen to Notification's buttons click and to invoke the corresponding action
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without an action are ignored.
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_NEXT:
                mTransportControls.skipToNext();
                break;
            case ACTION_PLAY:
                // Replays the media id from the last metadata seen. mMetadata is set in
                // startNotification before the receiver is registered.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;
            case ACTION_PAUSE:
                mTransportControls.pause();
                break;
            case ACTION_STOP:
                // mSectionId is the section of the last built notification; that section's setting
                // chooses between a custom reset and a plain stop.
                if(Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId))
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                else
                    mTransportControls.stop();
                break;
            case ACTION_PREV:
                mTransportControls.skipToPrevious();
                break;
            default:
        }
    }

    /**
     * Method called when the MediaControler's sessions is null, or destroyed
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // Acts when a token appears or changes. If the new token is null, the callback is dropped
        // but the old controller and transport controls are kept.
        if (mSessionToken == null && freshToken != null ||
                mSessionToken != null && !mSessionToken.equals(freshToken)) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // Re-registers only while shown, matching startNotification, so a new session
                // keeps driving updates to the visible notification.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    /**
     * A callback to retrieve playback changes
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mPlaybackState = state;
            // Stopped or idle playback leaves foreground but keeps the notification, since false
            // does not remove it.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            } else {
                Notification notification = createNotification();
                if (notification != null) {
                    // Reusing NOTIFICATION_ID replaces the shown notification instead of adding a
                    // new one.
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // If this throws, the previous controller stays in use.
                updateSessionToken();
            } catch (RemoteException e) {
            }
        }
    };

    /**
     * Method used to instanciate a PendingIntent for the content of a notification
     * @param description The description of the Section
     * @return the PendingIntent
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
            Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
            openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // An empty link still gives an Intent that opens the splash screen, only without a
            // target.
            openUI.setData(Uri.parse(createInternalLink(description)));
            return PendingIntent.getActivity(
                    mMusicService, REQUEST_CODE, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Method used to create the content Intent targeting a section and a single item
     * @param description The description of the Section
     * @return The formated deep link with the sectionId and itemId
     */
    private String createInternalLink(MediaDescriptionCompat description){
        String sectionId = description.getMediaId();
        String itemId = mMetadata.getString("__UNFORMATTED_ID__");
        // For section "12" and item "34" this gives the custom scheme followed by
        // "#!section=12&item=34". If either id is empty, the link is empty.
        if (!TextUtils.isEmpty(sectionId) && !TextUtils.isEmpty(itemId))
            return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME+"#!section=%s&item=%s", sectionId, itemId);
        else
            return "";
    }

    /**
     * Method used to create a Media Notification, to control the playback
     * @return The notification with the corresponding UI controls
     */
    private Notification createNotification() {
        if (mMetadata == null || mPlaybackState == null)
            return null;

        // Index of the play/pause button, the only action shown in the compact view
        int playPauseButtonPosition = 0;

        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // A null section id becomes the string "null" here, which then goes to the settings
        // lookup.
        mIsLiveStream = (Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE);

        //Following lines calls Notifications channels which is only available for Android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannel("media_channel", "gb_media_channel");

        // The channel id must equal the one created above; on versions before Android 8 it is
        // ignored.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mMusicService, "media_channel");

        MediaDescriptionCompat description = mMetadata.getDescription();

        Bitmap artToShow = null;

        //Use the cached album art, or a default icon
        String albumArtUrl = mMetadata.getString("__LARGE_THUMBNAIL__");
        if (albumArtUrl != null && !albumArtUrl.isEmpty()) {
            artToShow = AlbumArtCache.getInstance().getBigImage(albumArtUrl);
            if (artToShow == null) {
                artToShow = BitmapFactory.decodeResource(
                        mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            artToShow = BitmapFactory.decodeResource(
                    mMusicService.getResources(), R.drawable.icon);
        }

        // Media Actions buttons
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            // When previous is shown, play/pause is at index 1 instead of 0, which is what the
            // compact view shows.
            playPauseButtonPosition++;
            builder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
        }

        addPlayPauseAction(builder);

        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            builder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        //Define the notification style, colored
        builder.setColorized(true);

        MediaStyle style = new MediaStyle()
                .setShowActionsInCompactView(playPauseButtonPosition)
                .setMediaSession(mSessionToken)
                .setShowCancelButton(true)
                .setCancelButtonIntent(createActionIntent());

        builder.setStyle(style);
        builder.setColor(mNotificationColor);
        builder.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setContentIntent(createContentIntent(description));
        builder.setContentTitle(description.getTitle());
        builder.setContentText(description.getSubtitle());
        builder.setLargeIcon(artToShow);

        // setNotificationPlaybackState turns this off again when not playing.
        if(!mIsLiveStream)
            builder.setUsesChronometer(true);

        // On the first build from startNotification, mNotificationDisplayed is still false, so
        // this drops foreground and skips the when, chronometer and ongoing settings; they are
        // applied on later rebuilds from the callback.
        setNotificationPlaybackState(builder);
        return builder.build();
    }

    /**
     * Method used to create the PendingIntent of the notification's cancel button
     * @return the corresponding PendingIntent
     */
    private PendingIntent createActionIntent(){
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, key);
        // The cancel button sends a media-button broadcast to this app carrying a KEYCODE_UNKNOWN
        // key-down event.
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    /**
     * Method used to draw the Play/Pause button
     * @param builder The Notification Compat builder
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String content;
        int icon;
        PendingIntent intent;
        // While playing, a live stream shows stop and sends mStopIntent; other media show pause.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            content = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            content = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, content, intent));
    }

    /**
     * Method used to reset or not the notification's style
     * @param builder The Notification Compat builder
     */
    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        if (mPlaybackState == null || !mNotificationDisplayed) {
            // Leaves foreground without removing the notification, so the builder is still
            // returned and posted by the caller.
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            // Backdates the start time by the playback position so the chronometer shows elapsed
            // time, e.g. a position of 30000 ms gives now minus 30 s and the chronometer reads
            // 0:30.
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition());
            builder.setShowWhen(true);
            if(!mIsLiveStream)
                builder.setUsesChronometer(true);
        } else {
            // Not playing: no timestamp or chronometer, and the notification is not ongoing, so
            // the user can dismiss it.
            builder.setWhen(0);
            builder.setShowWhen(false);
            builder.setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }
}
