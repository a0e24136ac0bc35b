/*
 * Loads a single read sound into a SoundPool when constructed, plays it on demand and releases the
 * pool in dispose.
 */
package jp.co.galmemex.pro.sy306.rfidreader;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

public class SoundManager {
    private final SoundPool mSoundPool;
    private final int mReadSoundId;

    @SuppressWarnings("deprecation")
    public SoundManager(Context context) {
        // API 21 and above build the pool with notification-sonification attributes, older
        // versions use the notification stream; both allow four overlapping streams.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            mSoundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(4)
                    .build();
        } else {
            mSoundPool = new SoundPool(4, AudioManager.STREAM_NOTIFICATION, 0);
        }

        mReadSoundId = mSoundPool.load(context, R.raw.se_read, 1);
    }

    public void dispose() {
        mSoundPool.release();
    }

    public void play() {
        // Full volume on both channels, priority 1, no loop, normal rate.
        mSoundPool.play(mReadSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
    }
}
