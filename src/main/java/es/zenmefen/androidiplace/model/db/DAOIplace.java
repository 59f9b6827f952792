/*
 * Gives the app static access to one SQLite database, opened writable by a lazily created
 * singleton, plus one SharedPreferences write. Each database method first calls getInstance and
 * then reads or writes through the shared db handle. Most queries are keyed by a place uuid,
 * stored in Server.uuid and in the uuid_fk column of the child tables. Reads run raw queries and
 * map rows into beans such as Place, Section, Gadget, Task and Notification, and gadget reads run
 * two more queries per gadget for its elements and rule ids. Most database methods catch and print
 * their errors, so callers get empty lists, null, 0 or false instead of an exception.
 */
package es.zenmefen.androidiplace.model.db;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;


import es.zenmefen.androidiplace.controller.IplaceApplication;
import es.zenmefen.androidiplace.model.beans.Camera;
import es.zenmefen.androidiplace.model.beans.Element;
import es.zenmefen.androidiplace.model.beans.Gadget;
import es.zenmefen.androidiplace.model.beans.Notification;
import es.zenmefen.androidiplace.model.beans.Place;
import es.zenmefen.androidiplace.model.beans.Section;
import es.zenmefen.androidiplace.model.beans.Task;
import es.zenmefen.androidiplace.model.beans.TypeGadgets;
import es.zenmefen.androidiplace.util.Util;
import es.zenmefen.androidiplace.view.ArrayAdapterPlaces;
import es.zenmefen.androidiplace.view.ListTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Every public method is static and reaches the same DAOIplace through getInstance, so all callers
 * share one open connection and one context.
 */
public class DAOIplace {
    /**
     * Log tag for the info lines written by setValue and setStatus after a one-row update.
     */
    private static final String TAG = "DAOIplace";
    /**
     * TypeGadgets Tab
     */
    public final static String VISIBLE = "Visibles";
    public final static String NO_VISIBLE = "No_Visibles";
    /**
     * Filled once through an anonymous ArrayList subclass with the ids 10000 and 10001.
     * getTypeGadgetsVisible hands out this same object, so a change made by any caller is seen by
     * every later caller.
     */
    private static List<TypeGadgets> listTypeGadgetsVisible = new ArrayList<TypeGadgets>() {{
        add(new TypeGadgets(10000));
        add(new TypeGadgets(10001));
    }};
    /**
     * Created on the first getInstance call and kept for the life of the process; nothing here
     * resets it.
     */
    private static DAOIplace instance;
    /**
     * Passed to Util.getImagen whenever a stored icon string has to become an image, and to
     * DBHelper at construction.
     */
    private Context context;
    // Variables de conexión
    private DBHelper dbOpenHelper;
    /**
     * Opened once in the constructor. Every query and write in this class uses this handle, except
     * bugArregla, which asks the helper for the writable database again.
     */
    private SQLiteDatabase db;

    /**
     * Private so that getInstance is the only way to build one. Opening the writable database here
     * means the first getInstance call carries the cost of creating or upgrading the database.
     */
    private DAOIplace(Context context) {
        this.context = context;
        dbOpenHelper = new DBHelper(this.context);
        db = dbOpenHelper.getWritableDatabase();
    }

    /**
     * Retorna la instancia.
     */
    public synchronized static DAOIplace getInstance() {
        // The method is synchronized, so two threads calling it at the same time cannot create two
        // instances and two connections.
        if (instance == null) {
            instance = new DAOIplace(IplaceApplication.getInstance());
        }
        return instance;
    }

    /**
     * Si existe el servidor demo con el uuid erróneo, borra sus datos y le asigna el uuid corregido.
     *
     * @return true si se ha realizado la corrección
     */
    public static boolean bugArregla() {
        // SQLiteOpenHelper caches its open database, so this call returns the connection that the
        // singleton already holds instead of opening a second one.
        SQLiteDatabase db = getInstance().dbOpenHelper.getWritableDatabase();
        Cursor cursor = null;
        try {
            // This lookup only decides whether the repair runs. Its cursor stays open until the
            // finally block, after the deletes and the update below have finished.
            cursor = db.rawQuery("SELECT * FROM Server WHERE uuid=?", new String[]{"0000000000-0000-0000-0000-11iplacedemo"});
            if (cursor.moveToFirst()) {
                // Child rows that carry the old uuid in uuid_fk are removed first. Each
                // deleteTable call catches its own SQLException, so one failing table does not
                // stop the tables after it.
                DAOIplace.deleteTable("Camera", "0000000000-0000-0000-0000-11iplacedemo");
                DAOIplace.deleteTable("SectionGadget", "0000000000-0000-0000-0000-11iplacedemo");
                DAOIplace.deleteTable("SectionTask", "0000000000-0000-0000-0000-11iplacedemo");
                DAOIplace.deleteTable("Section", "0000000000-0000-0000-0000-11iplacedemo");
                DAOIplace.deleteTable("RuleGadget", "0000000000-0000-0000-0000-11iplacedemo");
                DAOIplace.deleteTable("TaskRules", "0000000000-0000-0000-0000-11iplacedemo");
                DAOIplace.deleteTable("Rule", "0000000000-0000-0000-0000-11iplacedemo");
                DAOIplace.deleteTable("ElementGadget", "0000000000-0000-0000-0000-11iplacedemo");
                DAOIplace.deleteTable("SectionGadget", "0000000000-0000-0000-0000-11iplacedemo");
                DAOIplace.deleteTable("RuleGadget", "0000000000-0000-0000-0000-11iplacedemo");
                DAOIplace.deleteTable("Gadget", "0000000000-0000-0000-0000-11iplacedemo");
                DAOIplace.deleteTable("TaskTrigger", "0000000000-0000-0000-0000-11iplacedemo");
                DAOIplace.deleteTable("TaskRules", "0000000000-0000-0000-0000-11iplacedemo");
                DAOIplace.deleteTable("Task", "0000000000-0000-0000-0000-11iplacedemo");
                DAOIplace.deleteTable("UpdateLog", "0000000000-0000-0000-0000-11iplacedemo");
                DAOIplace.deleteNotificationLog("0000000000-0000-0000-0000-11iplacedemo");
                // Only the Server row is re-keyed to the second literal. Its child data is deleted
                // above and not moved, so the place has no sections, gadgets or tasks until they
                // are written again.
                ContentValues cv = new ContentValues();
                cv.put("uuid", "00000000-0000-0000-0000-11iplacedemo");
                // If this update throws, the child rows are already gone and the method returns
                // false through the catch block.
                db.update("Server", cv, "uuid=? ", new String[]{"0000000000-0000-0000-0000-11iplacedemo"});
                return true;
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Selección de los tipos de gadgets a mostrar que ha realizado el usuario.
     *
     * @param activity
     * @param name
     * @param lTypes   - Lista con los tipos de gadgets visibles.
     */
    public static void setTypeGadgets(Activity activity, String name, ListTypes lTypes) {
        // Writes to the app's default SharedPreferences. The activity is used only to find that
        // file, and name is not used.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // Each type id is stored under its index as a string key. Example: three visible types
        // give the keys "0", "1" and "2", each holding that type's id as text.
        for (int i = 0; i < lTypes.getCount(); i++) {
            editor.putString(i + "", lTypes.getItem(i).getId().toString());
        }
        // Keys left from an earlier, longer list are not removed, so "tam" is what tells a reader
        // how many indexed keys are valid.
        editor.putInt("tam", lTypes.getCount());
        // commit writes to disk before returning, so a reader that runs right after this call sees
        // the new values.
        editor.commit();
    }

    /**
     * TiposGadgets para la pestaña VISIBLE.
     *
     * @return - Lista con los TypeGadgets
     */
    public static List<TypeGadgets> getTypeGadgetsVisible() {
        // Returns the shared static list itself, not a copy.
        return listTypeGadgetsVisible;
    }

    /**
     * TiposGadgets para la pestaña NO-VISIBLE.
     */
    public static List<TypeGadgets> getTypeGadgetsNoVisible() {
        // A new empty list is made on each call, so changes to it are not kept anywhere.
        return new ArrayList<>();
    }

    /**
     * Comprueba si el gadget es visible o no en una sección.
     *
     * @param uuid
     * @param idSection
     * @param typeGadgets - Gadget
     */
    public static boolean isTypeGadgetVisibleForSection(String uuid, int idSection, TypeGadgets typeGadgets) {
        // The type id is reduced the same way setTypeVisibilityForSection stores it. Example:
        // 10001 / 1000 = 10 by integer division, so it is looked up as 10, while an id of 7 is
        // looked up as 7. contains on the Integer list compares by value after autoboxing.
        return getTypeGadgetsVisibleOnSection(uuid, idSection).contains(typeGadgets.getId() < 1000 ? typeGadgets.getId() : typeGadgets.getId() / 1000);
    }

    /**
     * Obtiene una lista de enteros con los tiposDeGadget visibles.
     *
     * @param uuid
     * @param idSection
     * @return - Lista con los integer de los tipos de gadget visibles
     */
    public static List<Integer> getTypeGadgetsVisibleOnSection(String uuid, int idSection) {
        // Returns an empty list when the section has no rows or when the query fails, so callers
        // cannot tell these two cases apart.
        List<Integer> list = new ArrayList<>();
        DAOIplace instance = getInstance();
        Cursor cursor = null;
        try {
            // Both arguments are bound as strings. idSection is turned to text with
            // String.valueOf.
            cursor = instance.db.rawQuery("SELECT idType_fk FROM SectionType WHERE uuid_fk = ? AND idSection_fk = ?", new String[]{uuid, String.valueOf(idSection)});
            if (cursor.moveToFirst()) {
                // Walks the cursor from the first row and calls moveToNext after each read, so all
                // getCount rows are collected in query order.
                for (int i = 0; i < cursor.getCount(); i++) {
                    list.add(cursor.getInt(0));
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Fijamos la visibilidad del campo tipoGadget según la pestaña
     *
     * @param uuid
     * @param idSection
     * @param currentTabTag
     * @param delete
     */
    public static List<TypeGadgets> setTypeVisibilityForSection(String uuid, int idSection, TypeGadgets currentTabTag, boolean delete) {
        // The list is created empty and returned without any rows being added.
        List<TypeGadgets> refreshedList = new ArrayList<>();
        DAOIplace instance = getInstance();
        // Ids of 1000 and above are divided by 1000 so they match the values kept in SectionType.
        // Example: 10000 becomes 10 and 2000 becomes 2, while 999 stays 999.
        int idTypeGadget = currentTabTag.getId() < 1000 ? currentTabTag.getId() : currentTabTag.getId() / 1000;
        try {
            // With delete false, one (uuid, section, type) row is added. With delete true, every
            // row matching that triple is removed.
            if (!delete) {
                ContentValues cv = new ContentValues();
                cv.put("uuid_fk", uuid);
                cv.put("idSection_fk", idSection);
                cv.put("idType_fk", idTypeGadget);
                // Plain insert reports failure as -1 rather than throwing, so a row that breaks a
                // constraint is skipped without notice.
                instance.db.insert("SectionType", null, cv);
            } else {
                instance.db.delete("SectionType", "uuid_fk = ? AND idSection_fk = ? AND idType_fk = ?", new String[]{uuid, String.valueOf(idSection), String.valueOf(idTypeGadget)});
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return refreshedList;
    }

    /**
     * Lista de objectos Place de la Base de datos.
     *
     * @return - Lista con los objectos.
     */
    public static List<Place> getServers() {
        // Places come back in ascending posicion, the order that updatePosPlace writes.
        // assignDefaultSelected relies on this order to pick the first place.
        List<Place> list = new ArrayList<>();
        DAOIplace instance = getInstance();
        Cursor cursor = null;
        try {
            // The selected value at index 6 is stored as the text "true" or "false", while
            // keepBackground at index 11 is stored as 1 or 0.
            cursor = instance.db.rawQuery("SELECT uuid,login,pass,server,ip_externa,name,selected,posicion,idUser,lang,load,keepBackground FROM Server ORDER BY posicion", new String[0]);
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    // equals is called on the stored text. A NULL selected column makes it throw,
                    // the catch ends the loop, and only the places read before that row are
                    // returned.
                    Place place = new Place(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6).equals("true"), cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10), cursor.getInt(11) == 1);
                    list.add(place);
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Lista de objectos Place con keepBackground activo, excluyendo el place indicado.
     *
     * @return - Lista con los objectos.
     */
    public static List<Place> getServersWithKeepBackground(String currentPlaceUuid) {
        // Lists the other places with keepBackground set, sorted by name. The row whose uuid
        // equals currentPlaceUuid is never included.
        List<Place> list = new ArrayList<>();
        DAOIplace instance = getInstance();
        Cursor cursor = null;
        try {
            // SQLite accepts == as =, so the filter matches keepBackground stored as 1.
            cursor = instance.db.rawQuery("SELECT uuid,login,pass,server,ip_externa,name,selected,posicion,idUser,lang,load,keepBackground FROM Server WHERE keepBackground == 1 AND uuid != ? ORDER BY name", new String[]{currentPlaceUuid});
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    // Boolean.valueOf turns a NULL or any text other than "true" (ignoring case)
                    // into false, so this method does not stop at a missing selected value.
                    Place place = new Place(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), Boolean.valueOf(cursor.getString(6)), cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10), cursor.getInt(11) == 1);
                    list.add(place);
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Retorna la posición más alta de los objectos place de la Base de datos.
     */
    public static int getMaxPositionPlace() {
        // Used to find the position for a new place, for example MAX + 1.
        DAOIplace instance = getInstance();
        Cursor cursor = null;
        try {
            // MAX over an empty table still returns one row holding NULL, and getInt reads it as
            // 0. So with no places, both this path and the catch give 0.
            cursor = instance.db.rawQuery("SELECT MAX(posicion) FROM Server", new String[0]);
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Insert o update del objecto place en la base de datos.
     *
     * @param values
     */
    public static void insertOrUpdatePlace(ContentValues values) {
        // values should carry the place's uuid, because it is read back below to mark that place
        // as the selected one.
        DAOIplace instance = getInstance();
        try {
            // SQLiteDatabase.CONFLICT_REPLACE: a row that clashes on a unique key is
            // deleted and written again from these values. Columns absent from values are not
            // carried over from the old row.
            instance.db.insertWithOnConflict("Server", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // After every save, the saved place becomes the only selected one, because
            // updateSelectedPlace clears every other flag first.
            updateSelectedPlace(values.getAsString("uuid"));
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Removes a place and all rows that point to it through uuid_fk, then the Server row itself.
     * Returns true only when a Server row was deleted.
     */
    public static boolean deletePlace(String uuid) {
        boolean result = false;
        DAOIplace instance = getInstance();
        try {
            // The child deletes below catch their own errors inside deleteTable, so they never
            // change this result. Only the last Server delete can set it to false.
            result = true;
            // Rows that refer to other rows are deleted before the rows they refer to, and the
            // Server row is deleted last, so no child rows are left pointing at a missing place.
            DAOIplace.deleteTable("Camera", uuid);
            DAOIplace.deleteTable("SectionGadget", uuid);
            DAOIplace.deleteTable("SectionTask", uuid);
            DAOIplace.deleteTable("Section", uuid);
            DAOIplace.deleteTable("RuleGadget", uuid);
            DAOIplace.deleteTable("TaskRules", uuid);
            DAOIplace.deleteTable("Rule", uuid);
            DAOIplace.deleteTable("ElementGadget", uuid);
            DAOIplace.deleteTable("SectionGadget", uuid);
            DAOIplace.deleteTable("RuleGadget", uuid);
            DAOIplace.deleteTable("Gadget", uuid);
            DAOIplace.deleteTable("TaskTrigger", uuid);
            DAOIplace.deleteTable("TaskRules", uuid);
            DAOIplace.deleteTable("SectionTask", uuid);
            DAOIplace.deleteTable("Task", uuid);
            DAOIplace.deleteTable("UpdateLog", uuid);
            DAOIplace.deleteNotificationLog(uuid);
            // delete returns the number of rows removed. A uuid with no Server row gives 0, so the
            // result is false even though the child deletes ran.
            if (instance.db.delete("Server", "uuid=?", new String[]{uuid}) <= 0) {
                result = false;
            }
            return result;
        } catch (SQLException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Retorna un objecto place con todos sus datos según el uuid.
     *
     * @param uuid
     */
    public static Place getPlace(String uuid) {
        // Returns null when no row matches or the query fails.
        DAOIplace instance = getInstance();
        Cursor cursor = null;
        Place placeReturn = null;
        try {
            // The match uses LIKE, so it ignores ASCII case and treats % and _ in the argument as
            // wildcards. A plain uuid behaves like an equality test apart from case.
            cursor = instance.db.rawQuery("SELECT uuid,login,pass,server,ip_externa,name,selected,posicion,idUser,lang,load,keepBackground FROM Server WHERE uuid like ?", new String[]{uuid});
            if (cursor.moveToFirst()) {
                placeReturn = null;
                for (int i = 0; i < cursor.getCount(); i++) {
                    // The cursor is never moved inside this loop, so each pass rebuilds the same
                    // first row and only that row's place is returned.
                    placeReturn = new Place(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), Boolean.valueOf(cursor.getString(6)), cursor.getInt(7), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10), cursor.getInt(11) == 1);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return placeReturn;
    }

    /**
     * A query error also gives false, so false does not prove that the place is missing.
     */
    public static boolean existPlace(String uuid) {
        DAOIplace instance = getInstance();
        Cursor cursor = null;
        try {
            // moveToFirst is true only when at least one row matched, which answers the question
            // without reading any column.
            cursor = instance.db.rawQuery("SELECT * FROM Server WHERE uuid=? ", new String[]{uuid});
            return cursor.moveToFirst();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Actualiza la posición de todos los lugares según su orden en el adaptador.
     *
     * @param adapter - Adaptador que contiene la lista de places
     */
    public static void updatePosPlace(ArrayAdapterPlaces adapter) {
        // Writes positions from 1 upward in the adapter's order. Example: an adapter showing
        // places B, A, C gives B=1, A=2, C=3. If one update throws, the loop stops and the earlier
        // rows keep their new positions.
        DAOIplace instance = getInstance();
        int pos = 0;
        try {
            while (pos < adapter.getCount()) {
                ContentValues cv = new ContentValues();
                // Positions start at 1 rather than 0, so getMaxPositionPlace returning 0 on an
                // empty table still leaves 1 for the first place.
                cv.put("posicion", pos + 1);
                instance.db.update("Server", cv, "uuid=?", new String[]{adapter.getItem(pos).getUuid()});
                pos++;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Estableciendo el selected = true a un place.
     *
     * @param uuid - Identificador del place a ser seleccionado
     */
    public static void updateSelectedPlace(String uuid) {
        // Both updates run without a transaction, so another reader could briefly see no place
        // selected between the two statements.
        DAOIplace instance = getInstance();
        try {
            ContentValues cv = new ContentValues();
            // Clears the flag on every selected place first, so at most one place is flagged once
            // the second update succeeds.
            cv.put("selected", "false");
            instance.db.update("Server", cv, "selected==?", new String[]{"true"});
            cv = new ContentValues();
            cv.put("selected", "true");
            // If the uuid matches no row, the first update has already cleared the flags and the
            // method leaves no place selected.
            instance.db.update("Server", cv, "uuid==?", new String[]{uuid});
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Almacena el primer uuid guardado en la bbdd como uuid seleccionado.
     */
    public static void assignDefaultSelected() {
        // This method has no try/catch, so an SQLException from the update reaches the caller.
        DAOIplace instance = getInstance();
        // getServers sorts by posicion, so index 0 is the place with the lowest position.
        List<Place> places = getServers();
        if (!places.isEmpty()) {
            ContentValues cv = new ContentValues();
            cv.put("selected", "true");
            // Other places' flags are not cleared here, so the caller is expected to run this when
            // no place is selected.
            instance.db.update("Server", cv, "uuid==?", new String[]{places.get(0).getUuid()});
        }
    }

    /**
     * Actualización del gadget seleccionado como Favorito o No Favorito.
     *
     * @param uuidServer - Uuid del place
     * @param idGadget   - Identificador del gadget a ser seleccionado como favorito o no favorito.
     * @param values     - Contenedor de los valores.
     */
    public static void updateFavorite(String uuidServer, String idGadget, ContentValues values) {
        DAOIplace instance = getInstance();
        try {
            // values holds whatever Gadget columns the caller sets, usually fav. The update
            // touches only the row for that gadget id in that place.
            instance.db.update("Gadget", values, "uuid_fk=? AND idGadget=? ", new String[]{uuidServer, idGadget});
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Actualizar un place de la base de datos.
     *
     * @param uuid
     * @param values
     */
    public static void updatePlace(String uuid, ContentValues values) {
        DAOIplace instance = getInstance();
        try {
            // Only the columns present in values change. Unlike insertOrUpdatePlace, this does not
            // touch the selected flags.
            instance.db.update("Server", values, "uuid=? ", new String[]{uuid});
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Retorna el idioma de un identificador de lugar específico.
     *
     * @param uuid - Identificador del lugar
     * @return int
     */
    public static int getLanguageServer(String uuid) {
        DAOIplace instance = getInstance();
        Cursor cursor = null;
        try {
            // A missing place, a NULL lang and a query error all give 0.
            cursor = instance.db.rawQuery("SELECT lang FROM Server WHERE uuid=?", new String[]{uuid});
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Borra los registros de la tabla UpdateLog anteriores a una fecha dada.
     *
     * @param date
     */
    public static void deleteDataPlaces(String date) {
        DAOIplace instance = getInstance();
        try {
            // Deletes UpdateLog rows of every place whose date compares lower than the given
            // string, using SQLite's comparison rules for the stored and bound values.
            instance.db.delete("UpdateLog", "date<?", new String[]{date});
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Retorna el máximo id de las notificaciones de un lugar dado.
     *
     * @param uuid - Identificador del lugar donde pertenece las notificaciones.
     * @return int
     */
    public static int getMaxNotificationLog(String uuid) {
        DAOIplace instance = getInstance();
        Cursor cursor = null;
        try {
            // MAX returns one NULL row when the place has no notifications, and getInt turns it
            // into 0, the same value the catch returns.
            cursor = instance.db.rawQuery("SELECT MAX(idNotification) FROM NotificationLog WHERE uuid_fk=? ", new String[]{uuid});
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Borra la información de las notificaciones de un identificador de lugar dado.
     *
     * @param uuid - Identificador del lugar donde pertenece las notificaciones.
     */
    public static void deleteNotificationLog(String uuid) {
        DAOIplace instance = getInstance();
        try {
            // Used by deletePlace and bugArregla. clearOldObjects leaves the notifications in
            // place.
            instance.db.delete("NotificationLog", "uuid_fk=? ", new String[]{uuid});
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Insertar notificaciones de un objecto ContentValues
     *
     * @param values
     */
    public static void insertNotificationLog(ContentValues values) {
        // With CONFLICT_REPLACE, a notification that clashes with a stored row on a unique key
        // replaces it instead of failing.
        insertTable("NotificationLog", values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Consigue las últimas 100 notificaciones de un identificador de lugar dado.
     *
     * @param uuid
     * @return ArrayList<Notification>
     */
    public static ArrayList<Notification> getNotificacions(String uuid) {
        DAOIplace instance = getInstance();
        ArrayList<Notification> notifications = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Sorts by received in descending order and keeps at most 100 rows, so older
            // notifications are left out of the list without being deleted.
            cursor = instance.db.rawQuery("SELECT idNotification,title,description,received,level,read,screenShots FROM NotificationLog WHERE uuid_fk=? ORDER BY received desc LIMIT 100", new String[]{uuid});
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    // The screenShots column at index 6 goes into the constructor, while read at
                    // index 5 is set separately as 1 meaning true.
                    Notification notification = new Notification(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4), cursor.getString(6));
                    notification.setRead(cursor.getInt(5) == 1);
                    notifications.add(notification);
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return notifications;
    }

    public static int getNotReadnotifications(String uuid) {
        DAOIplace instance = getInstance();
        Cursor cursor = null;
        try {
            // Every unread row is loaded just to count it. moveToFirst being false means there are
            // none, so the result is 0.
            cursor = instance.db.rawQuery("SELECT * FROM NotificationLog WHERE uuid_fk=?  AND read=0", new String[]{uuid});
            if (cursor.moveToFirst()) {
                return cursor.getCount();
            }
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static int getAllNotReadnotifications() {
        DAOIplace instance = getInstance();
        Cursor cursor = null;
        try {
            // Joins each notification to its place and counts unread ones only for places with
            // keepBackground = 1, across all places.
            cursor = instance.db.rawQuery("SELECT * FROM NotificationLog n, Server s WHERE s.uuid = n.uuid_fk AND s.keepBackground = 1 AND n.read= 0", new String[0]);
            if (cursor.moveToFirst()) {
                return cursor.getCount();
            }
            return 0;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Actualizar todas las notificaciones a leidas para un lugar dado.
     *
     * @param uuid - Identificador del lugar
     */
    public static void updateReadNotification(String uuid) {
        DAOIplace instance = getInstance();
        try {
            ContentValues cv = new ContentValues();
            // Marks every notification of the place as read, not only the 100 that
            // getNotificacions returns.
            cv.put("read", "1");
            instance.db.update("NotificationLog", cv, "uuid_fk=?", new String[]{uuid});
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    public static void clearOldObjects(String uuid) {
        // Empties the place's child tables but keeps its Server row, UpdateLog and
        // NotificationLog, unlike deletePlace. All the deletes share one try block in
        // deleteTables, so an SQLException on one table skips the tables after it.
        deleteTables(new String[]{"Camera", "SectionGadget", "SectionTask", "RuleGadget", "TaskRules", "ElementGadget", "SectionGadget", "RuleGadget", "Gadget", "TaskTrigger", "TaskRules", "SectionTask", "Task", "Rule", "Section"}, uuid);
    }

    /**
     * Every table passed here must have a uuid_fk column. A table that lacks it throws an
     * SQLException, which is printed and ignored.
     */
    public static void deleteTable(String tableName, String uuid) {
        DAOIplace instance = getInstance();
        try {
            instance.db.delete(tableName, "uuid_fk=?", new String[]{uuid});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void deleteTables(String[] tablesName, String uuid) {
        DAOIplace instance = getInstance();
        try {
            // The loop sits inside the try block, so a failure stops the remaining deletes, unlike
            // a series of separate deleteTable calls.
            for (String delete : tablesName) {
                instance.db.delete(delete, "uuid_fk=?", new String[]{uuid});
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static long insertTable(String tableName, ContentValues values) {
        long id = 0;
        try {
            // SQLiteDatabase.insert reports its own failures as -1 instead of throwing. The 0
            // default is returned only when an SQLException reaches the catch.
            id = getInstance().db.insert(tableName, null, values);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Unlike the two-argument form, insertWithOnConflict throws on failure, and the catch then
     * makes the method return 0.
     */
    public static long insertTable(String tableName, ContentValues values, int algorithm) {
        long id = 0;
        try {
            // algorithm takes the SQLiteDatabase.CONFLICT_* constants.
            id = getInstance().db.insertWithOnConflict(tableName, null, values, algorithm);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return id;
    }

    public static Section getSection(Integer idSection, String uuid) {
        DAOIplace instance = getInstance();
        Cursor cursor = null;
        Section section = null;
        try {
            // The id is made a string by concatenation, so a null idSection is bound as the text
            // "null".
            cursor = instance.db.rawQuery("SELECT idSection,name,parentSection,icon FROM Section WHERE idSection = ? AND uuid_fk=?", new String[]{"" + idSection, uuid});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                // A parent stored as NULL or as non-numeric text reads back as 0 through getInt,
                // and is then turned into a null parent.
                Integer parent = cursor.getInt(2);
                if (parent == 0) {
                    parent = null;
                }
                // An icon value containing "nodata" means the section has no image. A NULL icon
                // makes contains throw, and the method then returns null.
                if (cursor.getString(3).contains("nodata")) {
                    section = new Section(cursor.getInt(0), cursor.getString(1), null, parent);
                } else {
                    section = new Section(cursor.getInt(0), cursor.getString(1), Util.getImagen(instance.context, cursor.getString(3)), parent);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return section;
    }

    public static Section getRootSection(String uuid) {
        DAOIplace instance = getInstance();
        Cursor cursor = null;
        Section section = null;
        try {
            // The binding is the four-letter text "null", so only rows whose parentSection holds
            // that text match; a real SQL NULL does not.
            cursor = instance.db.rawQuery("SELECT idSection,name,parentSection,icon FROM Section WHERE parentSection = ? AND uuid_fk=?", new String[]{"null", uuid});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                // For a root row the stored text "null" reads as 0 here, so the section is built
                // with a null parent.
                Integer parent = cursor.getInt(2);
                if (parent == 0) {
                    parent = null;
                }
                if (cursor.getString(3).contains("nodata")) {
                    section = new Section(cursor.getInt(0), cursor.getString(1), null, parent);
                } else {
                    section = new Section(cursor.getInt(0), cursor.getString(1), Util.getImagen(instance.context, cursor.getString(3)), parent);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return section;
    }

    public static boolean hasChilds(Integer idParentSection, String uuid) {
        DAOIplace instance = getInstance();
        try {
            // The inner finally closes the cursor even when getCount throws, while the outer catch
            // handles a failing query.
            Cursor cursor = instance.db.rawQuery("SELECT idSection FROM Section WHERE parentSection = ? AND uuid_fk=?", new String[]{"" + idParentSection, uuid});
            try {
                // getCount runs the query to the end, so this counts every child only to test
                // whether there is at least one.
                if (cursor.getCount() > 0) {
                    return true;
                }
                return false;
            } finally {
                cursor.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A null parent returns at most one section, the root. A given parent returns all its children
     * sorted by name.
     */
    public static List<Section> getSections(Integer idParentSection, String uuid) {
        Cursor cursor = null;
        DAOIplace instance = getInstance();
        List<Section> list = new ArrayList<>();
        if (idParentSection == null) {
            try {
                // Looks for the root the same way getRootSection does, by comparing against the
                // text "null".
                cursor = instance.db.rawQuery("SELECT idSection,name,icon FROM Section WHERE parentSection = ? AND uuid_fk=?", new String[]{"null", uuid});
                // Only the first matching row is turned into a Section, even when more rows match.
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    if (cursor.getString(2).contains("nodata")) {
                        list.add(new Section(cursor.getInt(0), cursor.getString(1), null, null));
                    } else {
                        list.add(new Section(cursor.getInt(0), cursor.getString(1), Util.getImagen(instance.context, cursor.getString(2)), null));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            try {
                // The Section objects get idParentSection as their parent, not the stored column
                // value, though the query guarantees the two are equal.
                cursor = instance.db.rawQuery("SELECT idSection,name,parentSection,icon FROM Section WHERE parentSection = ? AND uuid_fk=? ORDER BY name", new String[]{"" + idParentSection, uuid});
                if (cursor.moveToFirst()) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        if (cursor.getString(3).contains("nodata")) {
                            list.add(new Section(cursor.getInt(0), cursor.getString(1), null, idParentSection));
                        } else {
                            list.add(new Section(cursor.getInt(0), cursor.getString(1), Util.getImagen(instance.context, cursor.getString(3)), idParentSection));
                        }
                        cursor.moveToNext();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return list;
    }

    /**
     * Obtención de gadgets dependiendo de su identificador de sección, place o su tipo de gadget.
     *
     * @param idSection  - Identificador de la sección
     * @param uuid       - Identificador del lugar
     * @param typeGadget - Identificador del tipo de gadget (10000 para todos los tipos)
     * @param orderBy    - Criterio de ordenación
     * @return - ArrayList de objetos Gadget de la base de datos
     */
    public static ArrayList<Gadget> getGadgets(Integer idSection, String uuid, Integer typeGadget, GadgetOrderBy orderBy) {
        // typeGadget is unboxed before the try block, so it must not be null. Each gadget gets its
        // elements and rule ids from two extra queries, both run before it is added.
        Cursor cursor = null;
        DAOIplace instance = getInstance();
        ArrayList<Gadget> gadgets = new ArrayList<>();
        String conditionTypeGadget = "";
        // Binds the section id and the place uuid twice, once for SectionGadget and once for
        // Gadget, so both sides of the join belong to the same place.
        String[] listWhere = new String[]{"" + idSection, uuid, uuid};
        // 10000 means every type, so no filter is added. Any other value appends AND type=? with a
        // fourth bound argument, for example 5 gives the arguments {section, uuid, uuid, "5"}.
        if (typeGadget.intValue() != 10000) {
            conditionTypeGadget = " AND type=? ";
            listWhere = new String[]{"" + idSection, uuid, uuid, typeGadget.toString()};
        }
        try {
            // NAME sorts by gadget name only. TYPE, and also a null orderBy, sorts by type first
            // and then by name.
            if (orderBy == GadgetOrderBy.NAME) {
                cursor = instance.db.rawQuery("SELECT idGadget,name,type,confirm,nameSection,activeIcon,deactiveIcon,wait,literal,fav,decimalsFormat FROM SectionGadget s, Gadget g WHERE idSection_fk=? AND s.uuid_fk=? AND g.uuid_fk=? " + conditionTypeGadget + " AND idGadget_fk=idGadget ORDER BY name", listWhere);
            } else {
                cursor = instance.db.rawQuery("SELECT idGadget,name,type,confirm,nameSection,activeIcon,deactiveIcon,wait,literal,fav,decimalsFormat FROM SectionGadget s, Gadget g WHERE idSection_fk=? AND s.uuid_fk=? AND g.uuid_fk=? " + conditionTypeGadget + " AND idGadget_fk=idGadget ORDER BY type, name", listWhere);
            }
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    // The Gadget is built from id, name, type and nameSection, and the remaining
                    // columns are applied through setters. Flags stored as integers count as true
                    // only when equal to 1.
                    Gadget gadget = new Gadget(cursor.getInt(0), cursor.getString(1), new TypeGadgets(cursor.getInt(2)), cursor.getString(4));
                    gadget.setConfirm(cursor.getInt(3) == 1);
                    // Empty or NULL icon strings are skipped, so Util.getImagen is called only
                    // with a real value and the gadget keeps whatever icon it already has.
                    if (cursor.getString(5) != null && !cursor.getString(5).isEmpty()) {
                        gadget.setActiveIcon(Util.getImagen(instance.context, cursor.getString(5)));
                    }
                    if (cursor.getString(6) != null && !cursor.getString(6).isEmpty()) {
                        gadget.setDeactiveIcon(Util.getImagen(instance.context, cursor.getString(6)));
                    }
                    gadget.setWait(cursor.getInt(7) == 1);
                    gadget.setLiteral(cursor.getString(8));
                    gadget.setFav(cursor.getInt(9) == 1);
                    // decimalsFormat is set only when it is present, so a NULL leaves the Gadget's
                    // own default.
                    if (cursor.getString(10) != null) {
                        gadget.setDecimalsFormat(cursor.getString(10));
                    }
                    Cursor cursorElements = null;
                    try {
                        // order is an SQL keyword and is quoted to be used as a column name.
                        // Elements come back in that order, and each query uses the id of the
                        // gadget row the outer cursor is on.
                        cursorElements = instance.db.rawQuery("SELECT idElement,value,status,lastStatusChange FROM ElementGadget WHERE idGadget_fk=? AND uuid_fk=? ORDER BY \"order\" ", new String[]{"" + cursor.getInt(0), uuid});
                        if (cursorElements.moveToFirst()) {
                            ArrayList<Element> elements = new ArrayList<>();
                            for (int j = 0; j < cursorElements.getCount(); j++) {
                                // Element.getElementFromSQLite reads the cursor's current row, so
                                // the moveToNext below is what moves it to the next element.
                                Element element = Element.getElementFromSQLite(cursorElements);

                                Log.d("DAOIplace getGadgets:", "Element: " + element.toString());
                                elements.add(element);
                                cursorElements.moveToNext();
                            }
                            // A gadget with no element rows never has setElements called and keeps
                            // its constructor default.
                            gadget.setElements(elements);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (cursorElements != null) {
                            cursorElements.close();
                        }
                    }
                    cursorElements = null;
                    try {
                        // A failure in this query or the element query is caught here, and the
                        // gadget is still added with whatever data was loaded before the failure.
                        cursorElements = instance.db.rawQuery("SELECT idRule_fk, \"order\" FROM RuleGadget WHERE idGadget_fk=? AND uuid_fk=? ORDER BY \"order\" ", new String[]{"" + cursor.getInt(0), uuid});
                        ArrayList<Integer> listRuleGadget = new ArrayList<>();
                        if (cursorElements.moveToFirst()) {
                            for (int j = 0; j < cursorElements.getCount(); j++) {
                                listRuleGadget.add(cursorElements.getInt(0));
                                cursorElements.moveToNext();
                            }
                        }
                        // Unlike the elements, the rules are always set, using an empty list when
                        // no RuleGadget rows match.
                        gadget.setRules(listRuleGadget);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (cursorElements != null) {
                            cursorElements.close();
                        }
                    }
                    // Gadgets are added in the outer query's sort order, after both of their extra
                    // queries have finished.
                    gadgets.add(gadget);
                    cursor.moveToNext();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return gadgets;
    }

    /**
     * Get all gadgets marked as favorites.
     *
     * @param uuid
     */
    public static ArrayList<Gadget> getFavoriteGadgets(String uuid) {
        // Reads favorites straight from Gadget with no section join, so each favorite appears once
        // whatever sections contain it. The fields and extra queries match getGadgets.
        ArrayList<Gadget> gadgets = new ArrayList<>();
        String[] listWhere = new String[]{uuid};
        Cursor cursor = null;
        Cursor cursorElements;
        try {
            // fav = 1 is the stored form of a favorite, the same value that updateFavorite writes.
            cursor = getInstance().db.rawQuery("SELECT idGadget,name,type,confirm,nameSection,activeIcon,deactiveIcon,wait,literal,fav,decimalsFormat FROM Gadget g WHERE g.uuid_fk=? AND g.fav = 1", listWhere);
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    Gadget gadget = new Gadget(cursor.getInt(0), cursor.getString(1), new TypeGadgets(cursor.getInt(2)), cursor.getString(4));
                    gadget.setConfirm(cursor.getInt(3) == 1);
                    if (cursor.getString(5) != null && !cursor.getString(5).isEmpty()) {
                        gadget.setActiveIcon(Util.getImagen(getInstance().context, cursor.getString(5)));
                    }
                    if (cursor.getString(6) != null && !cursor.getString(6).isEmpty()) {
                        gadget.setDeactiveIcon(Util.getImagen(getInstance().context, cursor.getString(6)));
                    }
                    gadget.setWait(cursor.getInt(7) == 1);
                    gadget.setLiteral(cursor.getString(8));
                    gadget.setFav(cursor.getInt(9) == 1);
                    if (cursor.getString(10) != null) {
                        gadget.setDecimalsFormat(cursor.getString(10));
                    }
                    cursorElements = null;
                    try {
                        cursorElements = getInstance().db.rawQuery("SELECT idElement,value,status,lastStatusChange FROM ElementGadget WHERE idGadget_fk=? AND uuid_fk=? ORDER BY \"order\" ", new String[]{"" + cursor.getInt(0), uuid});
                        if (cursorElements.moveToFirst()) {
                            ArrayList<Element> elements = new ArrayList<>();
                            for (int j = 0; j < cursorElements.getCount(); j++) {
                                elements.add(Element.getElementFromSQLite(cursorElements));
                                cursorElements.moveToNext();
                            }
                            gadget.setElements(elements);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursorElements != null) {
                            cursorElements.close();
                        }
                    }
                    cursorElements = null;
                    try {
                        cursorElements = getInstance().db.rawQuery("SELECT idRule_fk, \"order\" FROM RuleGadget WHERE idGadget_fk=? AND uuid_fk=? ORDER BY \"order\" ", new String[]{"" + cursor.getInt(0), uuid});
                        ArrayList<Integer> listRuleGadget = new ArrayList<>();
                        if (cursorElements.moveToFirst()) {
                            for (int j = 0; j < cursorElements.getCount(); j++) {
                                listRuleGadget.add(cursorElements.getInt(0));
                                cursorElements.moveToNext();
                            }
                        }
                        gadget.setRules(listRuleGadget);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursorElements != null) {
                            cursorElements.close();
                        }
                    }
                    gadgets.add(gadget);
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return gadgets;
    }

    /**
     * get count of favorite gadgets
     *
     * @param uuid
     */
    public static int getCountFavGadgets(String uuid) {
        // Returns 0 for a place with no favorites and also when the query fails.
        int counter = 0;
        String[] listWhere = new String[]{uuid};
        Cursor cursor = null;
        try {
            // getCount runs the query to the end and gives the number of favorite rows without
            // reading any column.
            cursor = getInstance().db.rawQuery("SELECT idGadget FROM Gadget g WHERE g.uuid_fk=? AND g.fav = 1", listWhere);
            counter = cursor.getCount();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return counter;
    }

    /**
     * Obtención de todos los gadgets de un place, primero los favoritos y después por nombre de sección.
     *
     * @param uuid - Identificador del lugar
     * @return - ArrayList de objetos Gadget de la base de datos
     */
    public static ArrayList<Gadget> getAllGadgetsByFav(String uuid) {
        // Returns every gadget of the place, not only favorites. The fields and extra queries
        // match getGadgets, but decimalsFormat is not read here.
        ArrayList<Gadget> gadgets = new ArrayList<>();
        String[] listWhere = new String[]{uuid};
        Cursor cursor = null;
        Cursor cursorElements;
        try {
            // fav DESC puts rows with fav = 1 before the others, and nameSection then orders each
            // of those two groups.
            cursor = getInstance().db.rawQuery("SELECT idGadget,name,type,confirm,nameSection,activeIcon,deactiveIcon,wait,literal,fav FROM Gadget g WHERE g.uuid_fk=? ORDER BY g.fav DESC, g.nameSection", listWhere);
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    Gadget gadget = new Gadget(cursor.getInt(0), cursor.getString(1), new TypeGadgets(cursor.getInt(2)), cursor.getString(4));
                    gadget.setConfirm(cursor.getInt(3) == 1);
                    if (cursor.getString(5) != null && !cursor.getString(5).isEmpty()) {
                        gadget.setActiveIcon(Util.getImagen(getInstance().context, cursor.getString(5)));
                    }
                    if (cursor.getString(6) != null && !cursor.getString(6).isEmpty()) {
                        gadget.setDeactiveIcon(Util.getImagen(getInstance().context, cursor.getString(6)));
                    }
                    gadget.setWait(cursor.getInt(7) == 1);
                    gadget.setLiteral(cursor.getString(8));
                    // Index 9 is fav in this query. There is no column 10, so no decimals format
                    // is applied.
                    gadget.setFav(cursor.getInt(9) == 1);
                    cursorElements = null;
                    try {
                        cursorElements = getInstance().db.rawQuery("SELECT idElement,value,status,lastStatusChange FROM ElementGadget WHERE idGadget_fk=? AND uuid_fk=? ORDER BY \"order\" ", new String[]{"" + cursor.getInt(0), uuid});
                        if (cursorElements.moveToFirst()) {
                            ArrayList<Element> elements = new ArrayList<>();
                            for (int j = 0; j < cursorElements.getCount(); j++) {
                                elements.add(Element.getElementFromSQLite(cursorElements));
                                cursorElements.moveToNext();
                            }
                            gadget.setElements(elements);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursorElements != null) {
                            cursorElements.close();
                        }
                    }
                    cursorElements = null;
                    try {
                        cursorElements = getInstance().db.rawQuery("SELECT idRule_fk, \"order\" FROM RuleGadget WHERE idGadget_fk=? AND uuid_fk=? ORDER BY \"order\" ", new String[]{"" + cursor.getInt(0), uuid});
                        ArrayList<Integer> listRuleGadget = new ArrayList<>();
                        if (cursorElements.moveToFirst()) {
                            for (int j = 0; j < cursorElements.getCount(); j++) {
                                listRuleGadget.add(cursorElements.getInt(0));
                                cursorElements.moveToNext();
                            }
                        }
                        gadget.setRules(listRuleGadget);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursorElements != null) {
                            cursorElements.close();
                        }
                    }
                    gadgets.add(gadget);
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return gadgets;
    }

    /**
     * Retorna lista de gadgets para el dashboard por tipos
     *
     * @param uuid     id de place
     * @param gadgetId id del tipo de gadget a retornar
     */
    public static ArrayList<Gadget> getGadgetsDashboardPerType(String uuid, String gadgetId) {
        // gadgetId is compared against Gadget.type and selects a gadget type, not one gadget.
        // Example: "5" returns every gadget of type 5 in the place.
        ArrayList<Gadget> gadgets = new ArrayList<>();
        String[] listWhere = new String[]{uuid, gadgetId};
        Cursor cursor = null;
        Cursor cursorElements;
        try {
            // This query has no ORDER BY, so the rows come back in whatever order SQLite reads
            // them.
            cursor = getInstance().db.rawQuery("SELECT idGadget,name,type,confirm,nameSection,activeIcon,deactiveIcon,wait,literal,decimalsFormat FROM Gadget g WHERE g.uuid_fk=? AND g.type=?", listWhere);
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    Gadget gadget = new Gadget(cursor.getInt(0), cursor.getString(1), new TypeGadgets(cursor.getInt(2)), cursor.getString(4));
                    gadget.setConfirm(cursor.getInt(3) == 1);
                    if (cursor.getString(5) != null && !cursor.getString(5).isEmpty()) {
                        gadget.setActiveIcon(Util.getImagen(getInstance().context, cursor.getString(5)));
                    }
                    if (cursor.getString(6) != null && !cursor.getString(6).isEmpty()) {
                        gadget.setDeactiveIcon(Util.getImagen(getInstance().context, cursor.getString(6)));
                    }
                    // fav is not selected, so setFav is never called and the gadgets keep the
                    // Gadget default. Index 9 here is decimalsFormat.
                    gadget.setWait(cursor.getInt(7) == 1);
                    gadget.setLiteral(cursor.getString(8));
                    if (cursor.getString(9) != null) {
                        gadget.setDecimalsFormat(cursor.getString(9));
                    }
                    cursorElements = null;
                    try {
                        cursorElements = getInstance().db.rawQuery("SELECT idElement,value,status,lastStatusChange FROM ElementGadget WHERE idGadget_fk=? AND uuid_fk=? ORDER BY \"order\" ", new String[]{"" + cursor.getInt(0), uuid});
                        if (cursorElements.moveToFirst()) {
                            ArrayList<Element> elements = new ArrayList<>();
                            for (int j = 0; j < cursorElements.getCount(); j++) {
                                elements.add(Element.getElementFromSQLite(cursorElements));
                                cursorElements.moveToNext();
                            }
                            gadget.setElements(elements);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursorElements != null) {
                            cursorElements.close();
                        }
                    }
                    cursorElements = null;
                    try {
                        cursorElements = getInstance().db.rawQuery("SELECT idRule_fk, \"order\" FROM RuleGadget WHERE idGadget_fk=? AND uuid_fk=? ORDER BY \"order\" ", new String[]{"" + cursor.getInt(0), uuid});
                        ArrayList<Integer> listRuleGadget = new ArrayList<>();
                        if (cursorElements.moveToFirst()) {
                            for (int j = 0; j < cursorElements.getCount(); j++) {
                                listRuleGadget.add(cursorElements.getInt(0));
                                cursorElements.moveToNext();
                            }
                        }
                        gadget.setRules(listRuleGadget);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursorElements != null) {
                            cursorElements.close();
                        }
                    }
                    gadgets.add(gadget);
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return gadgets;
    }

    /**
     * Retorna lista de gadgets para el dashboard con algún elemento erróneo
     *
     * @param uuid id de place
     */
    public static ArrayList<Gadget> getGadgetsDashboardErroneous(String uuid) {
        // Loads every gadget of the place in full and keeps only those that
        // Gadget.isAnyElementErroneous accepts, so its cost grows with the total number of
        // gadgets.
        ArrayList<Gadget> gadgets = new ArrayList<>();
        String[] listWhere = new String[]{uuid};
        Cursor cursor = null;
        Cursor cursorElements;
        try {
            // The query filters only by place. The check for erroneous elements happens in Java
            // after the elements are loaded.
            cursor = getInstance().db.rawQuery("SELECT idGadget,name,type,confirm,nameSection,activeIcon,deactiveIcon,wait,literal,decimalsFormat FROM Gadget g WHERE g.uuid_fk=?", listWhere);
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    Gadget gadget = new Gadget(cursor.getInt(0), cursor.getString(1), new TypeGadgets(cursor.getInt(2)), cursor.getString(4));
                    gadget.setConfirm(cursor.getInt(3) == 1);
                    if (cursor.getString(5) != null && !cursor.getString(5).isEmpty()) {
                        gadget.setActiveIcon(Util.getImagen(getInstance().context, cursor.getString(5)));
                    }
                    if (cursor.getString(6) != null && !cursor.getString(6).isEmpty()) {
                        gadget.setDeactiveIcon(Util.getImagen(getInstance().context, cursor.getString(6)));
                    }
                    gadget.setWait(cursor.getInt(7) == 1);
                    gadget.setLiteral(cursor.getString(8));
                    if (cursor.getString(9) != null) {
                        gadget.setDecimalsFormat(cursor.getString(9));
                    }
                    cursorElements = null;
                    try {
                        cursorElements = getInstance().db.rawQuery("SELECT idElement,value,status,lastStatusChange FROM ElementGadget WHERE idGadget_fk=? AND uuid_fk=? ORDER BY \"order\" ", new String[]{"" + cursor.getInt(0), uuid});
                        if (cursorElements.moveToFirst()) {
                            ArrayList<Element> elements = new ArrayList<>();
                            for (int j = 0; j < cursorElements.getCount(); j++) {
                                elements.add(Element.getElementFromSQLite(cursorElements));
                                cursorElements.moveToNext();
                            }
                            gadget.setElements(elements);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursorElements != null) {
                            cursorElements.close();
                        }
                    }
                    cursorElements = null;
                    try {
                        cursorElements = getInstance().db.rawQuery("SELECT idRule_fk, \"order\" FROM RuleGadget WHERE idGadget_fk=? AND uuid_fk=? ORDER BY \"order\" ", new String[]{"" + cursor.getInt(0), uuid});
                        ArrayList<Integer> listRuleGadget = new ArrayList<>();
                        if (cursorElements.moveToFirst()) {
                            for (int j = 0; j < cursorElements.getCount(); j++) {
                                listRuleGadget.add(cursorElements.getInt(0));
                                cursorElements.moveToNext();
                            }
                        }
                        gadget.setRules(listRuleGadget);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (cursorElements != null) {
                            cursorElements.close();
                        }
                    }
                    // The check has to come after setElements and setRules, because it looks at
                    // the data loaded by those two queries.
                    if (Gadget.isAnyElementErroneous(gadget)) {
                        gadgets.add(gadget);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return gadgets;
    }

    public static ArrayList<Camera> getCamaras(String uuid) {
        DAOIplace instance = getInstance();
        Cursor cursor = null;
        ArrayList<Camera> cameras = new ArrayList<>();
        try {
            // The uuid argument is also handed to each Camera, so the objects know which place
            // they belong to.
            cursor = instance.db.rawQuery("SELECT idCamera,name,type FROM Camera  WHERE uuid_fk=?", new String[]{uuid});
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cameras.add(new Camera(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), uuid));
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return cameras;
    }

    public static List<Integer> getGadgetByElement(String idElement, String uuid) {
        List<Integer> gadgets = new ArrayList<>();
        Cursor cursor = null;
        DAOIplace instance = getInstance();
        try {
            // One element id can appear under several gadgets, so all matching gadget ids are
            // returned in query order.
            cursor = instance.db.rawQuery("SELECT idGadget_fk FROM ElementGadget WHERE idElement = ? AND uuid_fk=?", new String[]{"" + idElement, uuid});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                for (int j = 0; j < cursor.getCount(); j++) {
                    gadgets.add(cursor.getInt(0));
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return gadgets;
    }

    public static int getTypeByIdGadget(String idGadget, String uuid) {
        int type = 0;
        Cursor cursor = null;
        DAOIplace instance = getInstance();
        try {
            // Returns 0 when the gadget is missing or the query fails. Callers that compare
            // against type ids should treat 0 as not found.
            cursor = instance.db.rawQuery("SELECT type FROM Gadget WHERE idGadget = ? AND uuid_fk=?", new String[]{"" + idGadget, uuid});
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                type = cursor.getInt(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return type;
    }

    /**
     * Loads the place's tasks sorted by name. For each task it runs two more queries, one for the
     * names of its rules and one for its trigger texts.
     */
    public static List<Task> getTareas(String uuid) {
        List<Task> tasks = new ArrayList<>();
        Cursor cursor = null;
        DAOIplace instance = getInstance();
        try {
            // The stored activated value counts as true only when it equals 1. updateStatusTask
            // writes the string it is given into this column.
            cursor = instance.db.rawQuery("SELECT idTask,name,activated FROM Task t WHERE t.uuid_fk=? ORDER BY name", new String[]{uuid});
            if (cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    Task task = new Task(cursor.getInt(0), cursor.getString(1), cursor.getInt(2) == 1);
                    Cursor cursorRules = null;
                    try {
                        // Joins TaskRules to Rule within the same place to get rule names in the
                        // stored order. A task with no rules never has setRules called.
                        cursorRules = instance.db.rawQuery("SELECT name FROM TaskRules t,Rule r WHERE idTask_fk=? AND t.uuid_fk=? AND r.uuid_fk=?  AND  idRule_fk=idRule ORDER BY \"order\" ", new String[]{"" + cursor.getInt(0), uuid, uuid});
                        if (cursorRules.moveToFirst()) {
                            List<String> rules = new ArrayList<>();
                            for (int j = 0; j < cursorRules.getCount(); j++) {
                                rules.add(cursorRules.getString(0));
                                cursorRules.moveToNext();
                            }
                            task.setRules(rules);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (cursorRules != null) {
                            cursorRules.close();
                        }
                    }
                    cursorRules = null;
                    try {
                        // The cursorRules variable is reused for the trigger texts. Each
                        // translated value becomes one expression, in the order SQLite returns it.
                        cursorRules = instance.db.rawQuery("SELECT translated FROM TaskTrigger  WHERE idTask_fk=? AND uuid_fk=? ", new String[]{"" + cursor.getInt(0), uuid});
                        if (cursorRules.moveToFirst()) {
                            List<String> expresiones = new ArrayList<>();
                            for (int k = 0; k < cursorRules.getCount(); k++) {
                                expresiones.add(cursorRules.getString(0));
                                cursorRules.moveToNext();
                            }
                            task.setExpresiones(expresiones);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (cursorRules != null) {
                            cursorRules.close();
                        }
                    }
                    tasks.add(task);
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tasks;
    }

    /**
     * Intercambio de dato al interior bbdd
     *
     * @param idElement - Identificador del elemento
     * @param data      - Caracter a ser establecido
     * @param uuid      - idenficador del lugar donde se encuentra el elemento
     * @param updated   - Fecha de actualización
     * @return retorna true si no se produjo ningún error
     */
    public static boolean setValue(String idElement, String data, String uuid, String updated) {
        // Returns true whenever the update runs without an exception, whether it changed zero, one
        // or several rows. Only the log line depends on exactly one row changing.
        DAOIplace instance = getInstance();
        try {
            try {
                ContentValues cv = new ContentValues();
                // Commas become dots before storing, for example "21,5" is saved as "21.5", so
                // decimal values are kept with a dot whatever the input uses.
                cv.put("value", data.replace(",", "."));
                cv.put("updated", updated);
                // A count other than 1 returns early without the log line, but still returns true.
                if (instance.db.update("ElementGadget", cv, "idElement = ? AND uuid_fk=? ", new String[]{idElement, uuid}) != 1) {
                    return true;
                }
                Log.i(TAG, "Se ha realizado el cambio en BD del idElement= " + idElement + " al valor= " + data);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Intercambio del estado al interior bbdd
     *
     * @param uuid             - idenficador del lugar donde se encuentra el elemento
     * @param idElement        - Identificador del elemento
     * @param status           - Estado
     * @param lastStatusChange - Fecha lastStatusChange
     * @return retorna true si no se produjo ningún error
     */
    public static boolean setStatus(String uuid, String idElement, Integer status, String lastStatusChange) {
        DAOIplace instance = getInstance();
        try {
            try {
                ContentValues cv = new ContentValues();
                cv.put("status", status);
                cv.put("lastStatusChange", lastStatusChange);
                // As in setValue, a count other than 1 only skips the log line. The status Integer
                // is stored as given, and a null status writes NULL.
                if (instance.db.update("ElementGadget", cv, "idElement = ? AND uuid_fk=? ", new String[]{idElement, uuid}) != 1) {
                    return true;
                }
                Log.i(TAG, "Se ha realizado el cambio en BD del idElement= " + idElement + " al estado= " + status);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Update el estado de una tarea.
     *
     * @param idTask - Identificador de la tarea
     * @param status - Estado
     * @param uuid   - Identificador del place
     */
    public static void updateStatusTask(String idTask, String status, String uuid) {
        DAOIplace instance = getInstance();
        try {
            ContentValues cv = new ContentValues();
            // The status string is stored as given. getTareas treats only a stored value equal to
            // 1 as activated, so callers should pass "1" or "0".
            cv.put("activated", status);
            instance.db.update("Task", cv, "idTask = ? AND uuid_fk=?  ", new String[]{idTask, uuid});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the ORDER BY that getGadgets uses. Only NAME is tested by name, and every other
     * value falls back to ordering by type and then name.
     */
    public enum GadgetOrderBy {
        NAME,
        TYPE
    }
}
