/*
 * Holds one notification: its id, group, name, an integer severity type, a date string and a
 * semicolon-separated list of screenshot file names. Screenshot names become absolute URLs under
 * /images/notifications/ on the address from Api.fasttestServerUrl(), and only the ones URLUtil
 * accepts as valid are returned. getDateParsed reformats the date for display, and
 * getColorNotification maps the type to a color resource id.
 */
package es.zenmefen.androidiplace.model.beans;

import android.webkit.URLUtil;

import es.zenmefen.androidiplace.R;
import es.zenmefen.androidiplace.api.Api;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Bean de Notification
 */

public class Notification implements Serializable {

    private int idNotificacion, type;
    /**
     * screenShots is a ";"-separated list of file names. date is parsed as "yyyy-MM-dd HH:mm:ss".
     */
    private String group, name, date, screenShots;
    private Boolean read;

    public Notification(int idNotificacion, String group, String name, String date, int type, String screenShots) {
        this.idNotificacion = idNotificacion;
        this.group = group;
        this.name = name;
        this.date = date;
        this.type = type;
        this.screenShots = screenShots;
    }

    public int getIdNotificacion() {
        return idNotificacion;
    }

    public void setIdNotificacion(int idNotificacion) {
        this.idNotificacion = idNotificacion;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public String getScreenShots() {
        return screenShots;
    }

    public void setScreenShots(String screenShots) {
        this.screenShots = screenShots;
    }

    /**
     * Obtiene la lista de URLs validas de las screenshots de la notificacion
     */
    public ArrayList<String> getFinalValidUrlsScreenShots() {
        ArrayList<String> lista = new ArrayList<>();
        if (screenShots != null) {
            // split drops trailing empty entries, so "a.jpg;b.jpg;" yields two names. A null
            // screenShots gives an empty list.
            String[] urls = screenShots.split(";");
            if (urls.length > 0) {
                for (String url : urls) {
                    // Each name is made absolute first and kept only if URLUtil.isValidUrl accepts
                    // the full http URL.
                    if (URLUtil.isValidUrl(getScreenShotAbsoluteUrl(url)))
                        lista.add(getScreenShotAbsoluteUrl(url));
                }
            }
        }

        return lista;
    }

    /**
     * Obtiene la URL absoluta de la screenshot
     *
     * @param screenShot Screenshot devuelta por el place
     */
    public String getScreenShotAbsoluteUrl(String screenShot) {
        String url = "";
        String ip = Api.fasttestServerUrl();

        // The address is joined without a check, so a null server address appears as the text
        // "null" in the host part.
        url = "http://" + ip + "/images/notifications/" + screenShot;
        return url;
    }

    /**
     * Formatea la fecha al formato correcto para mostrarla en un TextView
     */
    public String getDateParsed() {
        String dateParsed = date;

        // The display pattern uses the device's default locale for month abbreviations and ends
        // with a space.
        final SimpleDateFormat sdfNew = new SimpleDateFormat("dd MMM yy',' HH:mm:ss ");
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date dateFinal = sdf.parse(this.date);
            dateParsed = sdfNew.format(dateFinal);
        } catch (ParseException e) {
            // On a parse failure the method returns the raw date string unchanged.
            e.printStackTrace();
        }

        return dateParsed;
    }

    public int getColorNotification() {
        // Types 1 to 4 map to green, yellow, orange and red, and any other value maps to gray. The
        // return value is a resource id, not a resolved color.
        switch (getType()) {
            case 1:
                return R.color.colorGreen;
            case 2:
                return R.color.colorYellow;
            case 3:
                return R.color.colorOrange;
            case 4:
                return R.color.colorRed;
            default:
                return R.color.colorGray;
        }
    }
}
