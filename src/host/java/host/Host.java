package host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The app's host side under Robolectric: starts activities as Android does, lets the main looper
 * and the app's background work run, and shows what a screen holds (as text, and as a PNG where
 * Robolectric's native graphics can draw it).
 */
public final class Host {

    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();

    private Host() {
    }

    /** The manifest's launcher activity, started from the launcher intent as Android would. */
    public static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        String name = found.get(0).activityInfo.name;
        main.setClassName(RuntimeEnvironment.getApplication(), name);
        return start(main);
    }

    /** Starts the activity an intent names, through its whole start (create, start, resume). */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        CONTROLLERS.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** A finished activity hands its result back to the activity that started it, which resumes. */
    public static void returnTo(Activity finished, Activity caller) throws InterruptedException {
        Shadows.shadowOf(caller).receiveResult(finished.getIntent(), Shadows.shadowOf(finished).getResultCode(),
                Shadows.shadowOf(finished).getResultIntent());
        resume(caller);
    }

    /** The user leaves an activity (another app comes in front): it pauses. */
    public static void pause(Activity activity) {
        CONTROLLERS.get(activity).pause();
    }

    /** The user comes back to an activity that was under another one: it pauses and resumes. */
    public static void resume(Activity activity) throws InterruptedException {
        CONTROLLERS.get(activity).pause().resume();
        idle();
    }

    /** The screen turns: Android destroys the activity and creates it again; returns the new one. */
    public static Activity rotate(Activity activity) throws InterruptedException {
        ActivityController<? extends Activity> controller = CONTROLLERS.remove(activity).recreate();
        CONTROLLERS.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Clicks a view as the user would and lets the app react. */
    public static void click(View view) throws InterruptedException {
        view.performClick();
        idle();
    }

    public static void click(Activity activity, int id) throws InterruptedException {
        click(activity.findViewById(id));
    }

    /** Runs what the main looper holds now, and gives background threads a moment. */
    public static void idle() throws InterruptedException {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app work (main looper and background threads) until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
            Thread.sleep(30);
        }
    }

    /** Waits until the app starts an activity, and starts it. */
    public static Activity nextActivity() throws Exception {
        final Intent[] next = new Intent[1];
        // Intents without a component (the system's permission dialog) are the system's to show.
        waitFor("an activity to start", () -> (next[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent() != null);
        return start(next[0]);
    }

    /** What the screen shows, one line a view that shows something or can be used. */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + " ==\n");
        describe(activity.getWindow().getDecorView(), 0, out);
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String line = null;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line = text.getText().toString().trim();
            if (view instanceof EditText && line.isEmpty() && text.getHint() != null) {
                line = "[" + text.getHint() + "]";
            }
            if (view instanceof CompoundButton) {
                line = (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") + line;
            }
        }
        if (line != null && !line.isEmpty() || view.hasOnClickListeners()) {
            String id = view.getId() == View.NO_ID ? "" : " #" + idName(view);
            for (int i = 0; i < depth; i++) {
                out.append("  ");
            }
            out.append(view.getClass().getSimpleName()).append(id)
                    .append(line == null || line.isEmpty() ? "" : ": " + line).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth + 1, out);
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }

    /** Saves a PNG of the screen under target/screens/, where native graphics can draw it. */
    public static File screenshot(Activity activity, String name) {
        try {
            View root = activity.getWindow().getDecorView();
            if (root.getWidth() == 0) {
                root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 480, 800);
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screens/" + name + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            return file;
        } catch (Throwable e) {
            System.out.println("(no picture of the screen: " + e + ")");
            return null;
        }
    }
}
