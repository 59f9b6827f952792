/*
 * Runs a background service that, once created, deletes old place data on a timer. onCreate
 * schedules TimeDisplayTimerTask on a static Timer to run at once and then every 24 hours. Each
 * run works out a cutoff 60 days before now and passes it, formatted as "yyyy-MM-dd HH:mm:ss", to
 * DAOIplace.deleteDataPlaces. onBind returns null, so the service can be started but not bound,
 * and onDestroy cancels the timer.
 */
package es.zenmefen.androidiplace.controller;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import es.zenmefen.androidiplace.model.db.DAOIplace;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LocalService extends Service {

    public static String TAG = "LocalServiceTimer";
    // constant
    public static final long NOTIFY_INTERVAL = 24 * 60 * 60 * 1000; // 24 hours

    /**
     * Static, so it outlives a single service instance; each onCreate cancels whatever timer an
     * earlier instance left running before it schedules the task again.
     */
    private static  Timer mTimer  = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG,"Destroy");
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void onCreate() {

        if (mTimer != null){
            Log.i(TAG,"existe la vamos a parar");
            mTimer.cancel();
            // a cancelled Timer cannot schedule again
            mTimer = new Timer();
        } else {
            Log.i(TAG,"la creamos");
            mTimer = new Timer();
        }
        Log.i(TAG,"ejecutamos");
        // An initial delay of 0 runs the purge at once, then at a fixed rate of NOTIFY_INTERVAL
        // milliseconds.
        mTimer.scheduleAtFixedRate(new TimeDisplayTimerTask(), 0, NOTIFY_INTERVAL);
    }


    // deletes place data older than 60 days
    class TimeDisplayTimerTask extends TimerTask {

        @Override
        public void run() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date actual = new Date();
            Log.i(TAG, "actual: " + actual.toString());

            Calendar c = Calendar.getInstance();
            c.setTime(actual);
            c.add(Calendar.DATE, -60);
            // The same Date object is reused, so from here on both the log line and the formatted
            // text show the cutoff rather than the current time.
            actual.setTime(c.getTime().getTime());
            Log.i(TAG, "actual menos dos meses: " + actual.toString());
            DAOIplace.deleteDataPlaces(format.format(actual));
        }

    }
}
