/*
 * Started service that plays, once, the sound whose URI comes in a start intent, and releases the
 * player when asked to stop. Both actions share the one mediaPlayer field, and each start first
 * releases any earlier player, so only one plays at a time.
 */
package normetro.usd.euro.currency.converter;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

//plays the sound of the wished rate notification, from android O
public class SoundService extends Service {

    MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action, so such a start does nothing.
        String action = intent == null ? null : intent.getAction();
        if ("ACTION_START_PLAYBACK".equals(action)) {
            stopPlayback();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
            try {
                mediaPlayer.setDataSource(this, Uri.parse(intent.getStringExtra("SOUND_URI")));
                mediaPlayer.prepare();
                mediaPlayer.start();//played once
            } catch (IOException e) {
                // After a failed load the player is kept until the next start, the stop action or
                // onDestroy.
                e.printStackTrace();
            }
        } else if ("ACTION_STOP_PLAYBACK".equals(action)) {//the notification was deleted
            stopPlayback();
            // stopSelf leads to onDestroy, whose second stopPlayback does nothing since the field
            // is already null.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        stopPlayback();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
