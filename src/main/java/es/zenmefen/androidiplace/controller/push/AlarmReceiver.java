/*
 * Plays a bundled alarm sound on the alarm audio stream and vibrates the device in a fixed pattern
 * each time its broadcast arrives. After five seconds it stops and frees the player. The player is
 * released from a delayed handler task, so that task must keep the player reachable until then.
 */
package es.zenmefen.androidiplace.controller.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import es.zenmefen.androidiplace.R;

import java.io.IOException;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = AlarmReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "AlarmReceiver");
        final MediaPlayer mp = new MediaPlayer();
        AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.alarm);
        try {
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mp.setAudioStreamType(AudioManager.STREAM_ALARM);
            mp.prepare();
            mp.start();
            Vibrator vibrator;
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            long milliseconds = 200; // Vibrar duración 200ms
            long delay = 800; // Tiempo entre vibraciones (800ms)
            // The pattern starts at once and alternates 200 ms on and 800 ms off five times. That
            // adds up to 5 × 1000 = 5000 ms, matching the five-second stop below. The -1 plays the
            // pattern once, without repeating.
            long[] pattern = {0, milliseconds, delay, milliseconds, delay, milliseconds, delay, milliseconds, delay, milliseconds, delay};
            if (vibrator != null) vibrator.vibrate(pattern, -1);
            new Handler().postDelayed(() -> {
                mp.stop();
                mp.release();
            }, 5000); // Apagar después de 5 segundos
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
