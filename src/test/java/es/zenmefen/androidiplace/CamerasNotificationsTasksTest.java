/*
 * Drives the camera grid and streaming screen, the notifications list and its detail, and the
 * tasks list, each reached from the main screen after loginToMain. Widgets and adapters are read
 * directly, and the requests sent are checked with called. The notifications test swaps the
 * AsyncTask executor so the fetch runs on a real background thread. The tasks test switches a task
 * on and then rebuilds the screen from its intent.
 */
package es.zenmefen.androidiplace;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import es.zenmefen.androidiplace.controller.MainActivity;
import es.zenmefen.androidiplace.controller.NotificationDetail;
import es.zenmefen.androidiplace.controller.NotificationsActivity;
import es.zenmefen.androidiplace.controller.StreamingActivity;
import es.zenmefen.androidiplace.controller.TasksActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Cameras, notifications and tasks, through the app's screens against the stand-in server. */
public class CamerasNotificationsTasksTest extends AppTest {

    @Test
    public void camerasShowPreviewsAndOpenStreams() throws Exception {
        MainActivity main = loginToMain();
        Host.click(main, R.id.headerVideoCameras);
        Activity cameras = Host.nextActivity();
        GridView grid = cameras.findViewById(R.id.grid_cameras);
        // The adapter builds position 0 directly, so the grid needs no layout before its first
        // cell is read.
        View entrance = grid.getAdapter().getView(0, null, grid);
        assertEquals("Entrada", ((TextView) entrance.findViewById(R.id.nombre)).getText().toString());
        // The preview must be a decoded bitmap 320 pixels wide.
        assertEquals(320, ((BitmapDrawable) ((ImageView) entrance.findViewById(R.id.imageView6)).getDrawable()).getBitmap().getWidth());

        // a picture camera: the page that refreshes the camera's image
        grid.performItemClick(entrance, 0, 0);
        // For a picture camera the page goes in as data with a base URL, so the expected StreamSvr
        // path has & written as &amp; as in HTML.
        ShadowWebView web = loaded(Host.nextActivity());
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("/StreamSvr?id=1&amp;t="));

        // a streaming camera from the main screen's mini list: its stream address
        Host.click(row(main.findViewById(R.id.list_videocameras), 1).itemView);
        // The second row of the mini list loads the stream URL itself: the server address, camera
        // id 2 and a t parameter.
        assertTrue(loaded(Host.nextActivity()).getLastLoadedUrl().startsWith("http://" + address + "/StreamSvr?id=2&t="));
    }

    /** The streaming screen's WebView once its loading page has finished. */
    private static ShadowWebView loaded(Activity streaming) throws Exception {
        // The streaming screen first loads the bundled loading.html. Robolectric's WebView renders
        // nothing, so onPageFinished is called by hand to let the screen go on to the camera.
        assertTrue(streaming instanceof StreamingActivity);
        WebView view = streaming.findViewById(R.id.webPage);
        ShadowWebView web = Shadows.shadowOf(view);
        assertEquals("file:///android_asset/loading.html", web.getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
        return web;
    }

    @Test
    public void notificationsFetchMarkReadAndShowDetail() throws Exception {
        MainActivity main = loginToMain();
        TextView counter = main.findViewById(R.id.notificationsRow).findViewById(R.id.item_counter);
        // The server is given one more notification before the list opens; the list is later
        // expected to hold 5 rows.
        server.pushNotification("Humo detectado", "Humo en la cocina.", 4, null);

        // The fetch is held until the list is watched, then let run on its own thread.
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask submitted while this is set lands in held instead of running, so the
        // fetch cannot finish before the observer below is registered.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Host.click(main, R.id.notificationsRow);
        Activity notifications = Host.nextActivity();
        assertTrue(notifications instanceof NotificationsActivity);
        RecyclerView list = notifications.findViewById(R.id.list_notifications);
        boolean[] changedOffMain = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // |= keeps a single off-main notification recorded even if later ones arrive on
                // the main thread.
                changedOffMain[0] |= Looper.myLooper() != Looper.getMainLooper();
            }
        });
        // The default executor is restored before the held tasks run, so later AsyncTasks in this
        // test behave normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Each held task runs on its own plain thread, so the app's result has to be posted back
        // to the main thread to pass the next assertion.
        held.forEach(task -> new Thread(task).start());
        Host.waitFor("the newer notification", () -> list.getAdapter().getItemCount() == 5);
        assertFalse("the list changed off the main thread", changedOffMain[0]);
        // The fetch must have asked the server with id=4.
        assertTrue(called("getNotifications", "id", "4"));
        // Right after loading, the new row's background is not a plain ColorDrawable.
        assertFalse(row(list, 0).itemView.getBackground() instanceof ColorDrawable);

        // idleFor moves the paused main looper's clock two seconds forward and runs what fell due.
        // The delayed work is done without real waiting, and the row now has a ColorDrawable
        // background.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(row(list, 0).itemView.getBackground() instanceof ColorDrawable);
        Host.resume(main);
        // Back on the main screen the unread counter is blank.
        assertEquals("", counter.getText().toString());

        // Rows are found by their text, so the test does not depend on the order the app gives the
        // list.
        int door = position(list, "La puerta de entrada lleva abierta 10 minutos.");
        Host.click(row(list, door).itemView);
        View detail = null;
        for (Fragment shown : ((FragmentActivity) notifications).getSupportFragmentManager().getFragments()) {
            // The loop keeps the view of the last NotificationDetail among the activity's
            // fragments; detail stays null if none is shown.
            detail = shown instanceof NotificationDetail ? shown.getView() : detail;
        }
        assertEquals("Puerta abierta", ((TextView) detail.findViewById(R.id.title)).getText().toString());
        assertEquals("La puerta de entrada lleva abierta 10 minutos.", ((TextView) detail.findViewById(R.id.description)).getText().toString());
        // Only the time 19:02:00 is checked; the rest of the date's format is left open.
        assertTrue(((TextView) detail.findViewById(R.id.date)).getText().toString().contains("19:02:00"));
        // The expected filter is built the same way by colour, and PorterDuffColorFilter equality
        // compares both colour and mode.
        assertEquals(colour(main, R.color.colorOrange), ((ImageView) detail.findViewById(R.id.imageBell)).getColorFilter());
        RecyclerView shots = detail.findViewById(R.id.screen_shots_reycler_view);
        // The detail shows two screenshots; tapping the first opens the full-screen image, and
        // tapping that image hides it again.
        assertEquals(2, shots.getAdapter().getItemCount());
        Host.click(row(shots, 0).itemView);
        View full = detail.findViewById(R.id.imageFullScreen);
        assertEquals(View.VISIBLE, full.getVisibility());
        Host.click(full);
        assertEquals(View.GONE, full.getVisibility());
    }

    /** Each level gives its icon colour: 1 green, 2 yellow, 3 orange, 4 red. */
    @Test
    public void levelsGiveIconColours() throws Exception {
        MainActivity main = loginToMain();
        Host.click(main, R.id.notificationsRow);
        RecyclerView list = Host.nextActivity().findViewById(R.id.list_notifications);
        String[] texts = {"El riego del jardín terminó sin incidencias.", "El sensor de movimiento del pasillo tiene poca batería.",
                "La puerta de entrada lleva abierta 10 minutos.", "Movimiento en el jardín con la alarma conectada."};
        int[] colours = {R.color.colorGreen, R.color.colorYellow, R.color.colorOrange, R.color.colorRed};
        // Texts and colours are paired by index; each row's icon filter must equal the SRC_ATOP
        // filter of its colour, and a failure names the text.
        for (int i = 0; i < texts.length; i++) {
            ImageView icon = row(list, position(list, texts[i])).itemView.findViewById(R.id.icon);
            assertEquals(texts[i], colour(main, colours[i]), icon.getColorFilter());
        }
    }

    @Test
    public void tasksSwitchOnAndExpand() throws Exception {
        MainActivity main = loginToMain();
        Host.click(main, R.id.button_config);
        Host.click(Host.nextActivity(), R.id.item_tasks);
        Activity tasks = Host.nextActivity();
        assertTrue(tasks instanceof TasksActivity);
        RecyclerView list = tasks.findViewById(R.id.list_tasks);
        View blinds = row(list, 0).itemView;
        assertEquals("Bajar persianas", ((TextView) blinds.findViewById(R.id.itemname)).getText().toString());
        // The on button starts clickable, which is the task's off state.
        assertTrue(blinds.findViewById(R.id.button_on).isClickable());

        Host.click(blinds.findViewById(R.id.button_on));
        // row is called again on each poll so the current holder is read after rebinding. The wait
        // needs task 2 active on the server and the on button no longer clickable.
        Host.waitFor("the task on", () -> server.taskActive("2") && !row(list, 0).itemView.findViewById(R.id.button_on).isClickable());
        // called checks the two parameters separately, so status=1 and task=2 each need some
        // changeTaskStatus request.
        assertTrue(called("changeTaskStatus", "status", "1") && called("changeTaskStatus", "task", "2"));
        // A fresh screen from the same intent must also show the task on, so the state is
        // reloaded, not kept in the first screen's views.
        RecyclerView again = Host.start(tasks.getIntent()).findViewById(R.id.list_tasks);
        assertFalse(row(again, 0).itemView.findViewById(R.id.button_on).isClickable());

        // Tapping rules expands that row's rule list, and tapping expressions expands its schedule
        // list.
        Host.click(row(list, 0).itemView.findViewById(R.id.item_reglas));
        ListView rules = row(list, 0).itemView.findViewById(R.id.list_reglas);
        assertEquals(View.VISIBLE, rules.getVisibility());
        assertEquals("1. Bajar persiana salón", rules.getAdapter().getItem(0));
        Host.click(row(list, 0).itemView.findViewById(R.id.item_expresiones));
        ListView expressions = row(list, 0).itemView.findViewById(R.id.list_expresiones);
        assertEquals(View.VISIBLE, expressions.getVisibility());
        assertEquals("Todos los días a las 22:30", expressions.getAdapter().getItem(0));
        // A second tap on rules collapses its list to GONE.
        Host.click(row(list, 0).itemView.findViewById(R.id.item_reglas));
        assertEquals(View.GONE, row(list, 0).itemView.findViewById(R.id.list_reglas).getVisibility());
    }

    /**
     * Builds the filter the icons are expected to carry: the resource colour resolved for this
     * activity, in SRC_ATOP mode.
     */
    private static PorterDuffColorFilter colour(Activity activity, int colour) {
        return new PorterDuffColorFilter(ContextCompat.getColor(activity, colour), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Each check lays the list out through row; if no row's name view holds the text, the test
     * fails with that text.
     */
    private static int position(RecyclerView list, String text) throws Exception {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (text.equals(((TextView) row(list, i).itemView.findViewById(R.id.name)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }
}
