package es.zenmefen.androidiplace;

import android.app.Activity;
import android.view.View;

import es.zenmefen.androidiplace.controller.IplaceApplication;
import es.zenmefen.androidiplace.controller.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J1: the host creates the application and launches the login screen from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof IplaceApplication);
        Activity login = Host.launch();
        assertTrue(login instanceof LoginActivity);
        for (int id : new int[]{R.id.list_iplaces, R.id.user, R.id.pass, R.id.remember, R.id.login, R.id.manage_places}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
        assertTrue(Host.describe(login).contains("1.11.0"));
    }
}
