/*
 * Keeps one static Timer that, between startTimer and stopTimer, asks WebSocketListenerService to
 * listen on the fast-test server's /wspush socket every 15 seconds, starting at once.
 */
package es.zenmefen.androidiplace.util;

import android.util.Log;

import es.zenmefen.androidiplace.api.Api;
import es.zenmefen.androidiplace.controller.push.WebSocketListenerService;

import java.util.Timer;
import java.util.TimerTask;

public class TimerWebsocket {

    private static final int TIME_INTERVAL = 15000;
    private static Timer timer;

    /**
     * Calls made while the timer runs do nothing. Ticks are skipped while the server URL is null,
     * so listening starts only after one is known.
     */
    public static synchronized void startTimer() {
        Log.i("Timer", "startTimer");
        if (timer == null) {
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (Api.fasttestServerUrl() != null) {
                        WebSocketListenerService.startListeningUrl("ws://" + Api.fasttestServerUrl() + "/wspush");
                        Log.i("Timer", "running");
                    }
                }
            }, 0, TIME_INTERVAL);
        }
    }


    /**
     * The field is cleared after cancel because a cancelled Timer cannot schedule again, so a
     * later startTimer makes a new one.
     */
    public static synchronized void stopTimer() {
        Log.i("Timer", "Stopping");
        if (timer != null) {
            timer.cancel();
            timer = null;
            Log.i("Timer", "Stopped");
        }
    }
}
