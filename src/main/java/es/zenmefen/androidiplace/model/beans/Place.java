/*
 * Holds one place's connection settings: uuid, login and pass, server and external address,
 * display name, a selection flag, position, user id, lang, load and keepBackground. searchSelected
 * scans a list for the entry whose selected flag is exactly TRUE. The class is Serializable, so it
 * can be passed whole between components.
 */
package es.zenmefen.androidiplace.model.beans;

import java.io.Serializable;
import java.util.List;

/**
 * Bean de Place
 */
public class Place  implements Serializable {
    private String uuid;
    private String login;
    private String pass;
    private String server;
    private String ip_externa;
    private String name;
    /**
     * May be null. searchSelected treats null the same as false.
     */
    private Boolean selected;
    private Integer posicion;
    private Integer idUser;
    private Integer lang;
    private Integer load;
    private Boolean keepBackground;

    /**
     * Leaves every field null so it can be filled through setters.
     */
    public Place() {}

    /**
     * The arguments are positional and follow the field order. Several are String or Integer, so
     * swapping, for example, server and ip_externa still compiles.
     */
    public Place(String uuid, String login, String pass, String server, String ip_externa, String name, Boolean selected, Integer posicion, Integer idUser, Integer lang, Integer load, Boolean keepBackground) {
        this.uuid = uuid;
        this.login = login;
        this.pass = pass;
        this.server = server;
        this.ip_externa = ip_externa;
        this.name = name;
        this.selected = selected;
        this.posicion = posicion;
        this.idUser = idUser;
        this.lang = lang;
        this.load = load;
        this.keepBackground = keepBackground;
    }

    /**
     * Recibe la lista de place y devuelve el place con selected a true
     */
    public static Place searchSelected(List<Place> place) {
        // Returns the first place whose selected flag is TRUE, or null if none is or the list is
        // empty. Boolean.TRUE.equals avoids unboxing a null flag, but the list and its entries
        // must not be null.
        for (int i = 0; i < place.size(); i ++) {
            if (Boolean.TRUE.equals(place.get(i).getSelected()))
                return place.get(i);
        }
        return null;
    }

    @Override
    public String toString() {
        return "Place{" +
                "uuid='" + uuid + '\'' +
                ", login='" + login + '\'' +
                ", pass='" + pass + '\'' +
                ", server='" + server + '\'' +
                ", ip_externa='" + ip_externa + '\'' +
                ", name='" + name + '\'' +
                ", selected=" + selected +
                ", posicion=" + posicion +
                ", idUser=" + idUser +
                ", lang=" + lang +
                ", load=" + load +
                ", keepBackground=" + keepBackground +
                '}';
    }

    public Integer getLoad() {
        return load;
    }

    public void setLoad(Integer load) {
        this.load = load;
    }

    public Integer getIdUser() {
        return idUser;
    }

    public void setIdUser(Integer idUser) {
        this.idUser = idUser;
    }

    public Integer getLang() {
        return lang;
    }

    public void setLang(Integer lang) {
        this.lang = lang;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public String getIp_externa() {
        return ip_externa;
    }

    public void setIp_externa(String ip_externa) {
        this.ip_externa = ip_externa;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public Integer getPosicion() {
        return posicion;
    }

    public void setPosicion(Integer posicion) {
        this.posicion = posicion;
    }

    /**
     * A boxed Boolean, so it may be null when the place was built with the empty constructor.
     */
    public Boolean getKeepBackground() {
        return keepBackground;
    }

    public void setKeepBackground(Boolean keepBackground) {
        this.keepBackground = keepBackground;
    }

}
