package es.zenmefen.androidiplace.model.beans;

/**
 * Bean de la zona del place (respuesta de getZone, leida con Gson)
 */
public class Zone {
    private String latitude;
    private String longitude;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
