/*
 * Runs the app under Robolectric from a fresh start. The first test checks that the launcher opens
 * the login screen, that its controls are visible and that the version is shown. The second test
 * writes a version-8 database whose upgrade must fail. It then checks that the launch still
 * reaches login, clears the remembered login and leaves a rebuilt version-9 database.
 */
package es.zenmefen.androidiplace;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;

import es.zenmefen.androidiplace.controller.IplaceApplication;
import es.zenmefen.androidiplace.controller.LoginActivity;
import es.zenmefen.androidiplace.model.db.DAOIplace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The host creates the application and launches the login screen from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheLoginScreen() throws Exception {
        // The runner builds the application class named in the manifest before the test body runs,
        // so the application exists before any screen does.
        assertTrue(RuntimeEnvironment.getApplication() instanceof IplaceApplication);
        Activity login = Host.launch();
        assertTrue(login instanceof LoginActivity);
        // A missing id would make findViewById return null, and the test would then fail with a
        // NullPointerException instead of an assertion.
        for (int id : new int[]{R.id.list_iplaces, R.id.user, R.id.pass, R.id.remember, R.id.login, R.id.manage_places}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
        assertTrue(Host.describe(login).contains("1.11.0"));
    }

    /** An install at version 8 whose ElementGadget lacks a column: the copy fails, the database is rebuilt in place. */
    @Test
    public void aFailedUpgradeRebuildsTheDatabaseInPlace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = app.getDatabasePath("iPlaceAppDB2");
        // The existing file is removed so the schema below starts from nothing. The folder is made
        // because SQLite does not create missing directories.
        app.deleteDatabase("iPlaceAppDB2");
        file.getParentFile().mkdirs();
        String schema = new String(Files.readAllBytes(Paths.get("src/main/assets/create.sql")), StandardCharsets.UTF_8);
        try (SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            // The trim matters. "A;\nB;\n" would otherwise split into "A", "\nB" and a
            // whitespace-only "\n" that reaches execSQL. Trimmed, it splits into "A" and "\nB",
            // because split drops the trailing empty piece. This assumes no ';' inside a
            // statement.
            for (String statement : schema.trim().split(";")) {
                old.execSQL(statement);
            }
            old.execSQL("DROP TABLE ElementGadget");
            old.execSQL("CREATE TABLE ElementGadget (idElement VARCHAR NOT NULL, idGadget_fk INTEGER NOT NULL, 'order' INTEGER, value VARCHAR, updated DATETIME, status INTEGER DEFAULT 1, uuid_fk TEXT NOT NULL)");
            old.execSQL("INSERT INTO ElementGadget VALUES ('101', 1, 1, '1', NULL, 1, 'casa')");
            // The current schema expects version 9, so opening at version 8 makes the helper run
            // its upgrade.
            old.setVersion(8);
        }
        // The flag is set to true so the later assertion can show that recovery wrote it false.
        // commit writes it before the launch reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("rememberLoggedIn", true).commit();
        // Nulling DAOIplace's static instance makes the next use build a new one over the file
        // just written.
        Field instance = DAOIplace.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);

        assertTrue(Host.launch() instanceof LoginActivity);
        // The default of true means this passes only if the key was explicitly written false, not
        // merely removed.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("rememberLoggedIn", true));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE name IN ('ElementGadgetOld', 'Gadget')", null)) {
            assertEquals(9, db.getVersion());
            // Exactly one row named Gadget means the rebuilt schema exists and no ElementGadgetOld
            // table survived the copy.
            assertTrue(tables.moveToFirst());
            assertEquals("Gadget", tables.getString(0));
            assertEquals(1, tables.getCount());
        }
    }
}
