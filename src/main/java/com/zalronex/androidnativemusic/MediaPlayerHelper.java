/*
 * Plays audio files packaged in the app's assets through one MediaPlayer held by a lazily built
 * singleton. Callers must call setContext before load, openDeveloperSettings or
 * openSettingsIfUseAwesomePlayer, since each of these uses context. The usual order is load, which
 * prepares synchronously, then a play overload, with stop or reset before loading another file.
 * Player calls other than release and the volume and looping setters catch and log exceptions
 * instead of throwing. After release, create must run before the player is used again.
 */
package com.zalronex.androidnativemusic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

public class MediaPlayerHelper
    implements
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    private static final String TAG = "MediaPlayerHelper";

    private Context context;
    private static MediaPlayerHelper instance = null;

    private MediaPlayer mediaPlayer;

    public void setContext(Context context)
    {
        Log.d(TAG, "setContext");
        this.context = context;
    }

    /**
     * Building the player here means the object returned by instance() already has a player,
     * though no data source yet.
     */
    private MediaPlayerHelper()
    {
        create();
    }

    /**
     * Builds the helper on the first call and returns that same object on every later call.
     */
    public static MediaPlayerHelper instance()
    {
        if (MediaPlayerHelper.instance == null)
        {
            MediaPlayerHelper.instance = new MediaPlayerHelper();
        }

        return MediaPlayerHelper.instance;
    }

    /**
     * Returns true only when the device runs API 21 or later and the system property reads true;
     * an absent property counts as false.
     */
    public boolean isUseAwesomePlayer()
    {
        boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        boolean useAwesome = SystemProperties.getBoolean("persist.sys.media.use-awesome", false);

        Log.d(TAG, String.format("isUseAwesomePlayer: isLollipop %s, useAwesome: %s",
                                 Boolean.toString(isLollipop), Boolean.toString(useAwesome)));

        return (isLollipop && useAwesome);
    }

    /**
     * Uses context without a null check, so setContext must have been called.
     */
    public void openDeveloperSettings()
    {
        Log.d(TAG, "Opening settings.");
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
        context.startActivity(intent);
    }

    /**
     * context is cast to Activity, so it must be one; the dialog is built inside runOnUiThread so
     * this method can be called from a non-UI thread.
     */
    public void openSettingsIfUseAwesomePlayer() {
        if (isUseAwesomePlayer()) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder b = new AlertDialog.Builder(context);
                    b.setTitle(R.string.awesome_dialog_title);
                    b.setMessage(R.string.awesome_dialog_message);
                    // The positive button leads to the developer settings screen; the negative
                    // button only closes the dialog.
                    b.setPositiveButton(R.string.awesome_dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { openDeveloperSettings();  }
                    });
                    b.setNegativeButton(R.string.awesome_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    });
                    AlertDialog dialog = b.create();
                    dialog.show();
                }
            });
        }

    }

    /**
     * Does nothing if a player already exists, so calling it twice keeps the current player; this
     * object receives the error, prepared and completion callbacks.
     */
    public void create()
    {
        if (mediaPlayer == null)
        {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
        }
    }

    public void reset()
    {
        try
        {
            mediaPlayer.reset();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception in reset: " + e.toString());
        }
    }

    /**
     * An asset can be a slice of a larger file, so the descriptor's start offset and length are
     * passed along with it. The descriptor is closed once setDataSource has taken it.
     */
    @SuppressLint("NewApi")
    public void load(String filePath)
    {
        try
        {
            AssetFileDescriptor afd = context.getAssets().openFd(filePath);
            mediaPlayer.setDataSource(
                    afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // On API 21 and later these attributes are set after the legacy stream type; they keep
            // STREAM_MUSIC as their legacy type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                AudioAttributes attr = new AudioAttributes.Builder()
                                           .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                                           .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                           .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                           .build();
                mediaPlayer.setAudioAttributes(attr);
            }

            // prepare blocks until the file is ready, so play can follow directly; any failure is
            // logged and leaves the player in whatever state it reached.
            mediaPlayer.prepare();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception in loadMusic: " + e.toString());
        }
    }

    public void play()
    {
        try
        {
            mediaPlayer.start();
        }
        catch (Exception e) 
        {
            Log.e(TAG, "Exception in play: " + e.toString());
        }
    }

    /**
     * setVolume runs outside play's try block, so an exception here reaches the caller.
     */
    public void play(float leftVolume, float rightVolume)
    {
        mediaPlayer.setVolume(leftVolume, rightVolume);
        play();
    }

    /**
     * Looping true makes playback restart at the end instead of finishing.
     */
    public void play(boolean looping) {
        mediaPlayer.setLooping(looping);
        play();
    }

    public void play(float leftVolume, float rightVolume, boolean looping)
    {
        mediaPlayer.setVolume(leftVolume, rightVolume);
        mediaPlayer.setLooping(looping);
        play();
    }

    public void pause()
    {
        try 
        { 
            mediaPlayer.pause();
        } 
        catch (Exception e) 
        {
            Log.e(TAG, "Exception in pause: " + e.toString());
        }
    }

    /**
     * reset after stop returns the player to its idle state, so load can set a new data source
     * afterwards.
     */
    public void stop()
    {
        try
        {
            mediaPlayer.stop();
            mediaPlayer.reset();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception in stop: " + e.toString());
        }
    }

    public void seekTo(int milisec)
    {
        try
        {
            mediaPlayer.seekTo(milisec);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception in seekTo: " + e.toString());
        }
    }

    /**
     * Returns -1 when the player rejects the call, so callers can tell failure from position 0.
     */
    public int getCurrentPosition()
    {
        try
        {
            return mediaPlayer.getCurrentPosition();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception in getCurrentPosition: " + e.toString());
        }

        return -1;
    }

    /**
     * Nulling the field lets create build a fresh player; until then, the try-wrapped methods log
     * a NullPointerException and the other methods throw one.
     */
    public void release()
    {
        mediaPlayer.release();
        mediaPlayer = null;
    }

    public boolean isPlaying()
    {
        try
        {
            return mediaPlayer.isPlaying();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception in isPlaying: " + e.toString());
        }

        return false;
    }

    /**
     * Like getCurrentPosition, -1 marks a failed query.
     */
    public int getDuration()
    {
        try
        {
            return mediaPlayer.getDuration();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception in getDuration: " + e.toString());
        }

        return -1;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared");
    }

    /**
     * Returning false marks the error as unhandled, so MediaPlayer then calls onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, String.format("MediaPlayer error: %d, %d", what, extra));
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion");
    }
}
