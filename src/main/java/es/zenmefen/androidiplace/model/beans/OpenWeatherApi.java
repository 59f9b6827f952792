/*
 * Groups the classes Gson fills from a weather reply. OpenWeather is the root and holds Main for
 * temperature and humidity, Wind for speed, the list of Weather entries with their icons, and the
 * place name.
 */
package es.zenmefen.androidiplace.model.beans;

import java.util.List;

/**
 * Beans de la respuesta de OpenWeatherMap (data/2.5/weather), leidos con Gson
 */
public class OpenWeatherApi {

    public static class OpenWeather {
        /**
         * No setters: Gson writes the fields directly, and a field missing from the JSON stays
         * null.
         */
        private Main main;
        private Wind wind;
        private List<Weather> weather;
        private String name;

        public Main getMain() {
            return main;
        }

        public Wind getWind() {
            return wind;
        }

        public List<Weather> getWeather() {
            return weather;
        }

        public String getName() {
            return name;
        }
    }

    public static class Main {
        /**
         * Boxed so a value absent from the reply is null instead of 0.
         */
        private Double temp;
        private Integer humidity;

        public Double getTemp() {
            return temp;
        }

        public Integer getHumidity() {
            return humidity;
        }
    }

    public static class Wind {
        private Double speed;

        public Double getSpeed() {
            return speed;
        }
    }

    public static class Weather {
        private String icon;

        public String getIcon() {
            return icon;
        }
    }
}
