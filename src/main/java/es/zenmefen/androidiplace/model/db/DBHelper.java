/*
 * Creates and migrates the app's SQLite database through Android's SQLiteOpenHelper, which calls
 * onCreate for a missing database and onUpgrade when the stored version is below
 * DB_SCHEMA_VERSION. Creation runs two SQL scripts read from the app assets, first the schema and
 * then the initial rows, each loaded by loadAssetTextAsString. Upgrades apply numbered steps in
 * ascending order, each guarded by the old and new version, so a database at version 3 runs steps
 * 4 through 9. The last step rebuilds ElementGadget and, if copying its rows fails, drops every
 * table and falls back to createDB.
 */
package es.zenmefen.androidiplace.model.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Passed to the superclass. Each step in onUpgrade is guarded by one of these numbers, and an
     * install whose stored version is below this value runs the steps above its own.
     */
    private static int DB_SCHEMA_VERSION = 9;
    private static String DB_NAME = "iPlaceAppDB2";
    private static final String TAG = DBHelper.class.getSimpleName();
    /**
     * Kept for reading assets and default preferences during create and upgrade.
     */
    private Context context;


    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_SCHEMA_VERSION);
        // Logs the app files directory, not the path of the database file.
        Log.i("PATH_DB",context.getFilesDir().getAbsolutePath());
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createDB(db);

    }

    /**
     * Public so that onUpgrade can reuse it after dropping all tables. Any exception is caught and
     * logged, including a NullPointerException when an asset fails to load and null comes back.
     * Statements run before the failure stay in place, and the rest are skipped.
     */
    public void createDB(SQLiteDatabase db){
        try {
            String script = loadAssetTextAsString(context, "create.sql");
            // The Java literal here is the two characters backslash and n, so only that sequence
            // is stripped. Real line breaks joined in by loadAssetTextAsString stay and are passed
            // to execSQL.
            script = script.replace("\\n", "");

            // Splitting on every semicolon assumes the script has none inside string literals or
            // trigger bodies. For example, "CREATE TABLE A(x);INSERT INTO A VALUES(1);" yields the
            // two statements plus whatever text follows the final semicolon.
            for (String stmt : script.split(";")) {
                db.execSQL(stmt);
            }


            // Runs second so that its inserts find the tables the first script made.
            script = loadAssetTextAsString(context, "init_inserts.sql");
            script = script.replace("\\n", "");

            for (String stmt : script.split(";")) {
                db.execSQL(stmt);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.log(e.getMessage());
            Log.e("DB", "Error copiando la base de datos");

        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step catches and logs its own exception, so a failure such as a column that already
        // exists does not stop the later steps.
        if (oldVersion < 2 && newVersion >= 2) {
            try {
                db.execSQL("CREATE TABLE \"SectionType\" (\n" +
                        "\t`idSection_fk`\tINTEGER NOT NULL,\n" +
                        "\t`idType_fk`\tINTEGER NOT NULL,\n" +
                        "\t`uuid_fk`\tTEXT NOT NULL,\n" +
                        "\tPRIMARY KEY(idSection_fk,idType_fk,uuid_fk),\n" +
                        "\tFOREIGN KEY(`idSection_fk`) REFERENCES \"Section\" ( \"idSection\" ),\n" +
                        "\tFOREIGN KEY(`uuid_fk`) REFERENCES \"Server\" ( \"uuid\" )\n" +
                        ")");
            }catch (Exception e){
                Log.e(TAG,e.getMessage());
            }
        }

        if (oldVersion < 3 && newVersion >= 3) {
            try {
            db.execSQL("UPDATE Server SET server = 'demo.server.example:28001', pass = 'DEMO_PASSWORD' WHERE uuid like '00000000-0000-0000-0000-11iplacedemo'");
            db.execSQL("UPDATE Server SET server = 'demo.server.example:28000', pass = 'DEMO_PASSWORD' WHERE uuid like '00000000-0000-0000-0000-00iplacedemo'");
            }catch (Exception e){
                Log.e(TAG,e.getMessage());
            }
        }

        if (oldVersion < 4 && newVersion >= 4) {
            try {
                // Existing rows get the DEFAULT value 0 for the new column.
                db.execSQL("ALTER TABLE Gadget ADD COLUMN fav BOOLEAN DEFAULT 0");
            }catch (Exception e){
                Log.e(TAG,e.getMessage());
            }
        }


        if (oldVersion < 5 && newVersion >= 5) {
            try {
                db.execSQL("ALTER TABLE Server ADD COLUMN keepBackground BOOLEAN DEFAULT 0");
            }catch (Exception e){
                Log.e(TAG,e.getMessage());
            }
        }


        if (oldVersion < 6 && newVersion >= 6) {
            try {
                // Both columns share one try block, so if the first ALTER fails, the second is not
                // attempted.
                db.execSQL("ALTER TABLE ElementGadget ADD COLUMN status INTEGER DEFAULT 1");

                db.execSQL("ALTER TABLE ElementGadget ADD COLUMN lastStatusChange VARCHAR");
            }catch (Exception e){
                Log.e(TAG,e.getMessage());
            }
        }



        if (oldVersion < 7 && newVersion >= 7) {

            try {
                db.execSQL("ALTER TABLE NotificationLog ADD COLUMN screenShots VARCHAR");
            }catch (Exception e){
                Log.e(TAG,e.getMessage());
            }
        }

        if (oldVersion < 8 && newVersion >= 8) {
            try {
                db.execSQL("ALTER TABLE Gadget ADD COLUMN decimalsFormat VARCHAR");
            }catch (Exception e){
                Log.e(TAG,e.getMessage());
            }
        }

        // Rebuild ElementGadget with the new primary key and copy the old rows over
        if (oldVersion < 9 && newVersion >= 9) {
            db.execSQL("PRAGMA foreign_keys=off");
            db.execSQL("ALTER TABLE ElementGadget RENAME TO ElementGadgetOld");
            // The new key adds uuid_fk, so the same element and gadget pair may appear once per
            // server. The column order must match ElementGadgetOld, because the copy below uses
            // SELECT * by position.
            db.execSQL("CREATE TABLE IF NOT EXISTS ElementGadget (idElement VARCHAR(45,0) NOT NULL, idGadget_fk integer NOT NULL, 'order' integer, value VARCHAR, updated DATETIME, status INTEGER DEFAULT 1, lastStatusChange VARCHAR, uuid_fk TEXT NOT NULL, PRIMARY KEY(idElement,idGadget_fk,uuid_fk), FOREIGN KEY (idGadget_fk) REFERENCES Gadget (idGadget), FOREIGN KEY (uuid_fk) REFERENCES Server (uuid))");
            try {
                // OR REPLACE makes rows that collide on the new key overwrite each other instead
                // of aborting, and the row copied later wins.
                db.execSQL("INSERT OR REPLACE INTO ElementGadget SELECT * FROM ElementGadgetOld");
                Log.i(TAG,"ElementGadget copied");
            }catch (Exception e){
                // If the copy fails, the saved login flag is cleared, every table is dropped on
                // this connection and the schema is rebuilt from the assets.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("rememberLoggedIn",false).apply();
                // The result includes both ElementGadgetOld and the new ElementGadget, so both are
                // dropped. Internal sqlite_ tables and android_metadata are left out.
                Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name <> 'android_metadata'", null);
                while (tables.moveToNext()) {
                    db.execSQL("DROP TABLE IF EXISTS \"" + tables.getString(0) + "\"");
                }
                tables.close();
                createDB(db);
            }finally {
                // Runs whether the copy succeeded or the rebuild path ran.
                db.execSQL("PRAGMA foreign_keys=on");
            }
        }

    }

    /**
     * Reads the asset line by line and rejoins the lines with one newline each and no trailing
     * one, so the lines "A;" and "B;" become "A;", a newline, then "B;". Returns null if opening
     * or reading throws IOException, and the reader is closed in finally either way.
     */
    private String loadAssetTextAsString(Context context, String name) {
        BufferedReader in = null;
        try {
            StringBuilder buf = new StringBuilder();
            InputStream is = context.getAssets().open(name);
            in = new BufferedReader(new InputStreamReader(is));
            String str;
            boolean isFirst = true;
            while ((str = in.readLine()) != null) {
                if (isFirst)
                    isFirst = false;
                else
                    buf.append('\n');
                buf.append(str);
            }
            return buf.toString();
        } catch (IOException e) {
            Log.e(DBHelper.class.getName(), "Error opening asset " + name);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(DBHelper.class.getName(),
                            "Error closing asset " + name);
                }
            }
        }

        return null;
    }

}
