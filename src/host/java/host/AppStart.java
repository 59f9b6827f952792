package host;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.EditText;

import es.zenmefen.androidiplace.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start in its host (README): Robolectric creates the application, launches the
 * manifest's launcher activity as Android would, prints what the screen shows and saves a PNG of
 * it under target/screens/.
 * Run it with: mvn -q test -Dtest=AppStart
 * The example (README): with -Dplace=HOST:PORT -Duser=USER -Dpassword=PASSWORD it goes on as a user
 * would: manage places, add that place, log in, and shows the main screen. The weather and store
 * settings then point at that host too (the stand-in server serves them).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity login = Host.launch();
        show(login, "1-start");
        String place = System.getProperty("place");
        if (place == null) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(login).edit()
                .putString("weatherUrl", "http://" + place + "/")
                .putString("storeUrl", "http://" + place + "/store/details?id=" + login.getPackageName())
                .commit();
        Host.click(login, R.id.manage_places);
        Activity manager = Host.nextActivity();
        Host.click(manager, R.id.item_add_place);
        Activity form = Host.nextActivity();
        ((EditText) form.findViewById(R.id.name_iplace)).setText("Casa");
        ((EditText) form.findViewById(R.id.ip_iplace)).setText(place);
        ((EditText) form.findViewById(R.id.user_iplace)).setText(System.getProperty("user"));
        ((EditText) form.findViewById(R.id.pass_iplace)).setText(System.getProperty("password"));
        show(form, "2-add-place");
        Host.click(form, R.id.right_label);
        Host.waitFor("the place to be saved", form::isFinishing);
        Host.returnTo(form, manager);
        show(manager, "3-places");
        Host.click(manager, R.id.right_label);
        Host.resume(login);
        show(login, "4-login");
        Host.click(login, R.id.login);
        show(Host.nextActivity(), "5-main");
    }

    static void show(Activity activity, String name) {
        System.out.print(Host.describe(activity));
        File png = Host.screenshot(activity, name);
        if (png != null) {
            System.out.println("(picture of the screen: " + png.getAbsolutePath() + ")");
        }
    }
}
