/*
 * Lets the user pick a ringtone from the device's internal audio and plays it for a set time.
 * openDialog queries the media store once and shows the titles in a single-choice dialog, with the
 * sound saved in Pot preselected. On a choice it saves that sound to Pot and calls play. play
 * resets the one MediaPlayer and prepares the file. onPrepared then runs a CountDownTimer that
 * restarts the sound whenever it is not playing and stops it when time is up. stop pauses and
 * release frees the player, and both cancel the timer.
 */
package com.fenvodex.bt.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.fenvodex.bt.json.SoundData;
import com.fenvodex.bt.listen.Pot;
import com.fenvodex.bt_reader.R;

import java.io.File;
import java.util.ArrayList;

import timber.log.Timber;

public class SoundPlayer implements MediaPlayer.OnPreparedListener {

    private MediaPlayer mMediaPlayer;
    private Context mContext;
    private CountDownTimer mSoundTimer;
    /**
     * onPrepared builds a new timer only when the duration read from Pot differs from this value;
     * otherwise it restarts the existing one.
     */
    private int mLastTimeDuration = -9999;

    private ArrayList<SoundData> mSoundList;
    private ArrayList<String> mSoundTitleList;
    private AlertDialog mSoundPickDialog;

    public SoundPlayer(Context context) {
        super();

        mContext = context;
    }

    public void play(File soundFile) {

        // The old timer is cancelled first so its ticks cannot start the player while it is being
        // reset.
        if (mSoundTimer != null) {
            mSoundTimer.cancel();
        }

        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }

        try {
            // Errors from a player in a bad state are ignored here, since reset below returns it
            // to the idle state anyway.
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mMediaPlayer.stop();
            }
        } catch (Exception e) {
            //Ignored
        }

        try {
            mMediaPlayer.reset();

            mMediaPlayer.setDataSource(mContext, Uri.fromFile(soundFile));
            // Audio is played on the voice call stream, so its volume follows that stream's
            // setting.
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mMediaPlayer.setVolume(1, 1);
            mMediaPlayer.setOnPreparedListener(this);
            // play never starts the player itself; playback begins from the onPrepared callback
            // registered above.
            mMediaPlayer.prepare();
        } catch (Exception e) {
            Toaster.show(mContext, R.string.sound_not_exists);
        }

    }

    public void stop() {
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                // Pausing rather than stopping keeps the player prepared; cancelling the timer
                // keeps a tick from starting it again.
                mMediaPlayer.pause();
            }
        } catch (Exception e) {
        }

        if (mSoundTimer != null) {
            mSoundTimer.cancel();
        }
    }

    public void release() {

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            // With the field null, the next play builds a new player and onPrepared returns early.
            mMediaPlayer = null;
        }

        if (mSoundTimer != null) {
            mSoundTimer.cancel();
        }
    }

    public void dismissDialog() {
        if (mSoundPickDialog != null) {
            if (mSoundPickDialog.isShowing()) {
                mSoundPickDialog.dismiss();
            }
        }
    }

    public void openDialog(final Activity activity) {
        if (mSoundList == null) {
            mSoundList = new ArrayList<>();
            mSoundTitleList = new ArrayList<>();
            String[] projection = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.Audio.Media.IS_NOTIFICATION,
            };
            // Only rows flagged as ringtones are listed, sorted by title.
            String selection = MediaStore.Audio.Media.IS_RINGTONE + " != 0";
            ContentResolver cr = activity.getContentResolver();
            Uri internal = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;//系统内部音频
            try (Cursor cursor = cr.query(internal, projection, selection, null, MediaStore.Audio.Media.TITLE + " ASC")) {
                if (cursor != null && cursor.moveToFirst()) {
                    int indexId = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                    int indexData = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                    int indexTitle = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
                    do {
                        String id = cursor.getString(indexId);
                        String data = cursor.getString(indexData);
                        String title = cursor.getString(indexTitle);
                        // Rows whose file is missing on disk or whose title is empty are skipped,
                        // keeping mSoundList and mSoundTitleList parallel so a dialog index maps
                        // to its sound.
                        if (data != null && new File(data).exists() && !TextUtils.isEmpty(title)) {
                            mSoundList.add(new SoundData(id, data, title));
                            mSoundTitleList.add(title);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
            }
        }

        if (!CollectionUtil.isEmpty(mSoundList)) {

            SoundData selectedSound = Pot.INSTANCE.getSound();

            int checked = -1;
            if (selectedSound != null) {
                // indexOf compares with SoundData's equals; if the saved sound is absent or none
                // is saved, the first sound is saved and preselected.
                checked = mSoundList.indexOf(selectedSound);
            }

            if (checked < 0) {
                //To select first item
                Pot.INSTANCE.setSound(mSoundList.get(0));
                checked = 0;
            }

            mSoundPickDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setSingleChoiceItems(mSoundTitleList.toArray(new String[0])
                            , checked
                            , (dialog, which) -> {
                                // A choice does not close the dialog; each one is saved to Pot
                                // before its file is checked again, since the file may be gone
                                // since the list was built.
                                SoundData soundData = mSoundList.get(which);
                                Pot.INSTANCE.setSound(soundData);

                                File soundFile;
                                try {
                                    soundFile = new File(soundData.data);
                                    if (!soundFile.exists()) {
                                        Toaster.show(activity, R.string.sound_not_exists);
                                        return;
                                    }
                                } catch (Exception e) {
                                    Toaster.show(activity, R.string.sound_not_exists);
                                    return;
                                }

                                play(soundFile);
                            }
                    ).create();

            mSoundPickDialog.show();

        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mMediaPlayer == null) {
            return;
        }

        int currentTimeDuration = Pot.INSTANCE.getSoundTime();
        if (mSoundTimer != null) {
            mSoundTimer.cancel();
        }
        if (mLastTimeDuration != currentTimeDuration) {
            Timber.d("onPrepared: %s", currentTimeDuration);
            // Example: a sound time of 3000 runs the timer for 4000 ms with a tick every 500 ms;
            // each tick starts the player if the sound has ended, so a short sound repeats until
            // onFinish stops it.
            mSoundTimer = new CountDownTimer(currentTimeDuration + 1000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Timber.d("onTick: ");
                    if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                        mMediaPlayer.start();
                    }
                }

                @Override
                public void onFinish() {
                    Timber.d("onFinish: ");
                    if (mMediaPlayer != null) {
                        mMediaPlayer.stop();
                    }
                }
            };
            mLastTimeDuration = currentTimeDuration;
        }

        if (mSoundTimer != null) {
            mSoundTimer.start();
        }

    }

}
