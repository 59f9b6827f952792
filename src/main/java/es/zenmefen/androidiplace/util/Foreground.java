package es.zenmefen.androidiplace.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import es.zenmefen.androidiplace.controller.push.AlarmReceiver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sigue si la app esta en primer o segundo plano a partir de los ciclos de vida de sus activities.
 * Pasa a segundo plano cuando la ultima activity se pausa y ninguna se reanuda en CHECK_DELAY ms.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    private static final long CHECK_DELAY = 500;
    private static Foreground instance;

    private boolean foreground = false;
    private boolean paused = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private Runnable check;

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    /**
     * Called once from Application.onCreate; a new Application (a new run in the same process)
     * gets a new tracker.
     */
    public static void init(Application application) {
        instance = new Foreground();
        application.registerActivityLifecycleCallbacks(instance);
    }

    public static Foreground getInstance() {
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public boolean isBackground() {
        return !foreground;
    }

    /**
     * Cancela la alarma repetida de AlarmReceiver (codigo 3333, la que programa MyFirebaseMessagingService)
     */
    public static void cancelAlarmReceiver(Context context) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 3333, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        paused = false;
        boolean wasBackground = !foreground;
        foreground = true;
        if (check != null) {
            handler.removeCallbacks(check);
        }
        if (wasBackground) {
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
        if (check != null) {
            handler.removeCallbacks(check);
        }
        handler.postDelayed(check = () -> {
            if (foreground && paused) {
                foreground = false;
                for (Listener listener : listeners) {
                    listener.onBecameBackground();
                }
            }
        }, CHECK_DELAY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
