/*
 * Plays a list of MediaMetadataCompat items on one MediaPlayer, driven by the media session's
 * transport callbacks, and asks MusicNotificationManager to show each item once it is prepared. A
 * play request leads to play(), which sets mIndex, publishes the metadata, resets the player and
 * prepares it asynchronously. The prepared listener then starts playback, and the completion
 * listener moves on to the next item. Every change goes through setState, which works out the
 * allowed actions from mIndex and the playlist size. The callbacks and listeners all share
 * mPlaylist, mIndex, mState and the player.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The music service: plays a playlist through its media session and shows it in the media
 * notification of MusicNotificationManager.
 * A client plays with transportControls.playFromMediaId(sectionId, extras), the playlist in extras
 * under "__PLAYLIST__" (an ArrayList of MediaMetadataCompat) and the index to start at under
 * "__INDEX__".
 */
public class MusicService extends MediaBrowserServiceCompat {

    private static final String MEDIA_ROOT_ID = "__ROOT__";

    private MediaSessionCompat mSession;
    private MediaPlayer mPlayer;
    private MusicNotificationManager mNotificationManager;

    /**
     * Starts empty so that onLoadChildren and the size checks work before the first play. Later it
     * is replaced by the list taken from the extras.
     */
    private List<MediaMetadataCompat> mPlaylist = new ArrayList<>();
    private int mIndex;
    /**
     * Only read to decide whether a play request without a playlist resumes the paused player.
     */
    private int mState = PlaybackStateCompat.STATE_NONE;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                // A new playlist starts at __INDEX__, which is 0 when absent. Without one, a
                // paused player resumes where it was, and any other state prepares the current
                // item again. The mediaId argument is not read.
                if (extras != null && extras.containsKey("__PLAYLIST__")) {
                    mPlaylist = extras.getParcelableArrayList("__PLAYLIST__");
                    play(extras.getInt("__INDEX__"));
                } else if (mState == PlaybackStateCompat.STATE_PAUSED) {
                    mPlayer.start();
                    setState(PlaybackStateCompat.STATE_PLAYING);
                } else {
                    play(mIndex);
                }
            }

            @Override
            public void onPause() {
                mPlayer.pause();
                setState(PlaybackStateCompat.STATE_PAUSED);
            }

            @Override
            public void onStop() {
                mPlayer.stop();
                setState(PlaybackStateCompat.STATE_STOPPED);
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                // Unlike stop(), reset() returns the player to its idle state, so a later play
                // must set the source and prepare again. Other custom actions are ignored.
                if ("ACTION_RESET".equals(action)) {
                    mPlayer.reset();
                    setState(PlaybackStateCompat.STATE_STOPPED);
                }
            }

            @Override
            public void onSkipToNext() {
                // Skipping past either end does nothing. With two items at mIndex 1, 1 + 1 < 2
                // fails, so no skip happens.
                if (mIndex + 1 < mPlaylist.size())
                    play(mIndex + 1);
            }

            @Override
            public void onSkipToPrevious() {
                if (mIndex > 0)
                    play(mIndex - 1);
            }
        });
        setSessionToken(mSession.getSessionToken());

        mPlayer = new MediaPlayer();
        mPlayer.setOnPreparedListener(player -> {
            player.start();
            setState(PlaybackStateCompat.STATE_PLAYING);
            // Reads mPlaylist at mIndex, so mIndex must still name the item being prepared.
            MediaMetadataCompat item = mPlaylist.get(mIndex);
            mNotificationManager.startNotification(item.getString("__SECTION_ID__"),
                    item.getString("__PLAYLIST_ID__"));
        });
        // With two items, finishing item 0 plays item 1, and finishing item 1 sets STOPPED.
        mPlayer.setOnCompletionListener(player -> {
            if (mIndex + 1 < mPlaylist.size())
                play(mIndex + 1);
            else
                setState(PlaybackStateCompat.STATE_STOPPED);
        });

        try {
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            // A RemoteException from the manager's constructor makes service creation fail with an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Makes the playlist's item at index the session's metadata and prepares the player on it
     */
    private void play(int index) {
        // Set before anything else so that setState and the prepared listener see the new item.
        mIndex = index;
        MediaMetadataCompat item = mPlaylist.get(index);
        mSession.setActive(true);
        mSession.setMetadata(item);
        try {
            // setDataSource needs an idle player, so any previous source is reset first.
            mPlayer.reset();
            mPlayer.setDataSource(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
            // Returns at once. The state stays BUFFERING until the prepared listener sets PLAYING.
            mPlayer.prepareAsync();
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (IOException e) {
            // The metadata already shows the new item, while the player stays idle.
            setState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    private void setState(int state) {
        mState = state;
        // Play, pause and stop are always offered. Previous is offered only past the first item,
        // and next only before the last. With two items, index 0 gives next and index 1 gives
        // previous.
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP;
        if (mIndex > 0)
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        if (mIndex + 1 < mPlaylist.size())
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        // Position is reported only while playing, and speed is fixed at 1.
        long position = state == PlaybackStateCompat.STATE_PLAYING
                ? mPlayer.getCurrentPosition() : PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN;
        mSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions).setState(state, position, 1f).build());
    }

    /**
     * Lets code outside the service move it into or out of the foreground with a notification it
     * built.
     */
    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        return new BrowserRoot(MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId,
                               @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Lists the current playlist as playable items whatever parentId is asked for. The list is
        // empty before the first play.
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (MediaMetadataCompat item : mPlaylist)
            items.add(new MediaBrowserCompat.MediaItem(item.getDescription(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        result.sendResult(items);
    }

    @Override
    public void onDestroy() {
        // The notification is removed before the player and the session are released.
        mNotificationManager.stopNotification();
        mPlayer.release();
        mSession.release();
        super.onDestroy();
    }
}
