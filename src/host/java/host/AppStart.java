package host;

import android.app.Activity;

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
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        show(Host.launch(), "1-start");
    }

    static void show(Activity activity, String name) {
        System.out.print(Host.describe(activity));
        File png = Host.screenshot(activity, name);
        if (png != null) {
            System.out.println("(picture of the screen: " + png.getAbsolutePath() + ")");
        }
    }
}
