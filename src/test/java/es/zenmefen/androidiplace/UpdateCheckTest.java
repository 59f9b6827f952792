/*
 * Tests the main screen's check for a newer store version. It covers the offer dialog and its
 * positive button opening the market page, no repeat on a resume within a day, and a repeat once
 * the stored check time is 25 hours back. It also checks that a store answering late over a local
 * socket does not hold the screen, and that ComparableVersion orders versions.
 */
package es.zenmefen.androidiplace;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import es.zenmefen.androidiplace.controller.MainActivity;
import es.zenmefen.androidiplace.util.ComparableVersion;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen asks the store stand-in (1.12.0) at most once a day and offers the update. */
public class UpdateCheckTest extends AppTest {

    @Test
    public void newerStoreVersionOffersTheMarketOncePerDay() throws Exception {
        MainActivity main = loginToMain();
        // The dialog appears only after the version check answers, so the test waits for it.
        Host.waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.new_update_description), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Host.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=es.zenmefen.androidiplace", market.getDataString());

        // A resume within the day must not build a new dialog, so the latest dialog stays the same
        // object.
        Host.resume(main);
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // 25 * 60 * 60 * 1000 = 90,000,000 ms, which puts the last check more than 24 hours in the
        // past.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putLong("timeVersionChecker", System.currentTimeMillis() - 25 * 60 * 60 * 1000L).commit();
        Host.resume(main);
        // The dialogs are compared by identity, so only a newly built dialog ends the wait.
        Host.waitFor("a new update dialog", () -> dialog != ShadowDialog.getLatestDialog());
    }

    /** A store that is slow to answer leaves the main screen free; the offer comes when it answers. */
    @Test
    public void aSlowStoreDoesNotHoldTheMainScreen() throws Exception {
        // Port 0 lets the system pick a free port. Binding to loopback keeps the socket local, and
        // 50 is the backlog of pending connections.
        try (ServerSocket store = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The URL is committed before login so that the check made on reaching the main screen
            // reads it.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("storeUrl", "http://127.0.0.1:" + store.getLocalPort() + "/store").commit();
            loginToMain();
            // Nothing has been accepted or answered yet, so reaching the main screen here shows
            // that the check does not block it.
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
            try (Socket asked = store.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(asked.getInputStream(), StandardCharsets.UTF_8));
                // Reads header lines up to the blank line that ends the HTTP head. If the client
                // closes first, readLine returns null and the test fails.
                while (!request.readLine().isEmpty()) {
                    // the request's head
                }
                // Connection: close, together with the socket closing at the end of the try block,
                // marks the end of the body. The padded softwareVersion 1.12.0 is newer than the
                // app's 1.11.0.
                asked.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nConnection: close\r\n\r\n"
                        + "<div itemprop=\"softwareVersion\"> 1.12.0 </div>").getBytes(StandardCharsets.UTF_8));
            }
            Host.waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        }
    }

    @Test
    public void versionsCompareByNumberPerPart() {
        // Parts compare as numbers, so 12 beats 11.
        assertEquals(1, new ComparableVersion("1.12.0").compareTo(new ComparableVersion("1.11.0")));
        // The middle part decides: 9 is less than 11 as numbers, although "9" sorts after "11" as
        // text.
        assertEquals(-1, new ComparableVersion("1.9.9").compareTo(new ComparableVersion("1.11.0")));
        // Surrounding spaces are ignored, and a missing third part counts as equal to 0.
        assertEquals(0, new ComparableVersion(" 1.11 ").compareTo(new ComparableVersion("1.11.0")));
        // The first part, 2 against 1, decides the order before the suffix is reached.
        assertEquals(1, new ComparableVersion("2.0-beta").compareTo(new ComparableVersion("1.99.99")));
    }
}
