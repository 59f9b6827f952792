/*
 * Checks that launching the app starts LocalService, and that running that service deletes an
 * UpdateLog row dated 61 days back while it keeps one dated 59 days back.
 */
package es.zenmefen.androidiplace;

import android.content.ContentValues;
import android.content.Intent;

import es.zenmefen.androidiplace.controller.LocalService;
import es.zenmefen.androidiplace.model.db.DAOIplace;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app's start starts LocalService, which deletes UpdateLog rows older than 60 days. */
public class PurgeTest extends AppTest {

    @Test
    public void startPurgesUpdateLogOlderThanSixtyDays() throws Exception {
        log("101", 61);
        log("201", 59);
        Host.launch();
        // Robolectric records a started service without running it, so the test reads the recorded
        // intent and drives the service's create and start itself.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocalService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(LocalService.class, started).create().startCommand(0, 1);
        // The test polls instead of checking once, because the delete may finish after
        // startCommand returns.
        Host.waitFor("the old row to go", () -> LiveUpdatesTest.query("SELECT idElement FROM UpdateLog WHERE idElement='101'") == null);
        assertEquals("201", LiveUpdatesTest.query("SELECT idElement FROM UpdateLog"));
    }

    private static void log(String element, int daysAgo) {
        ContentValues cv = new ContentValues();
        cv.put("uuid_fk", "casa");
        cv.put("idElement", element);
        cv.put("valor", "1");
        // 86400000 ms is one day. The long literal keeps the product in long arithmetic: 61 days
        // is 5,270,400,000 ms, which is past the int limit of 2,147,483,647. The date is written
        // in local time.
        cv.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L)));
        DAOIplace.insertTable("UpdateLog", cv);
    }
}
