/*
 * Exercises MediaPlayerHelper as Unity calls it, on Robolectric's shadow MediaPlayer. setUp gives
 * every data source a known duration, recreates the helper's player and hands it the activity used
 * for asset loading. The tests cover loading and playback, a missing asset, and a settings prompt
 * that depends on a system property.
 */
package com.zalronex.androidnativemusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerHelperTest {
    private Activity activity;
    private MediaPlayerHelper helper;

    @Before
    public void setUp() {
        // The host's part: the media info of what the player is given.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = MediaPlayerHelper.instance();
        // Create, release, create gives each test a new player, whatever an earlier test left in
        // the shared helper.
        helper.create();
        helper.release();
        helper.create();
        helper.setContext(activity);
    }

    @Test
    public void playsAnAssetAsUnityCallsIt() {
        helper.load("beep.wav");
        assertEquals(2000, helper.getDuration());

        helper.play(0.5f, 0.5f, true);
        assertTrue(helper.isPlaying());
        helper.pause();
        assertFalse(helper.isPlaying());
        helper.seekTo(750);
        // Idles so any posted seek work finishes before the position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(750, helper.getCurrentPosition());

        helper.stop();
        assertFalse(helper.isPlaying());
        // After stop the asset is loaded again before play.
        helper.load("beep.wav");
        helper.play(true);
        assertTrue(helper.isPlaying());

        // After release, create makes the helper usable again from the start.
        helper.release();
        helper.create();
        helper.load("beep.wav");
        helper.play();
        assertTrue(helper.isPlaying());
    }

    @Test
    public void missingAssetIsLoggedAndLeavesThePlayerUnprepared() {
        helper.load("no_such_sound.ogg");

        assertTrue(ShadowLog.getLogsForTag("MediaPlayerHelper").stream()
                .anyMatch(l -> l.msg.startsWith("Exception in loadMusic")));
        // -1 is the duration reported while no asset is prepared.
        assertEquals(-1, helper.getDuration());
    }

    @Test
    public void awesomePlayerPromptOpensDeveloperSettings() {
        // The helper decides whether to prompt from this system property.
        ShadowSystemProperties.override("persist.sys.media.use-awesome", "true");
        helper.openSettingsIfUseAwesomePlayer();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.awesome_dialog_title), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.awesome_dialog_message), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.awesome_dialog_cancel),
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Clicking the positive button must open the developer settings screen. Idling lets the
        // click's posted work run before the started intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.awesome_dialog_ok),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void noPromptWithoutAwesomePlayer() {
        ShadowSystemProperties.override("persist.sys.media.use-awesome", "false");
        helper.openSettingsIfUseAwesomePlayer();
        shadowOf(Looper.getMainLooper()).idle();

        // With the property false, no dialog is ever shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
