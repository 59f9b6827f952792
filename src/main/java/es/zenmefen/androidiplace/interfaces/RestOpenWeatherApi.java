package es.zenmefen.androidiplace.interfaces;

import es.zenmefen.androidiplace.model.beans.OpenWeatherApi.OpenWeather;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Interface que permite acceder a la API REST de openWeather (mediante Retrofit)
 */

public interface RestOpenWeatherApi {

    /**
     * Obtiene el report de temperatura por ciudad
     *
     * @param city  Ciudad
     * @param appid Clave de api
     * @return Call que contiene el value retornado por la petición rest
     */
    @GET("data/2.5/weather")
    Call<OpenWeather> getWheatherReportCity(@Query("q") String city, @Query("appid") String appid);

    /**
     * Obtiene el report de temperatura por coordenada GPS
     *
     * @param lat   Latitud
     * @param lon   Longitud
     * @param appid Clave de api
     * @return Call que contiene el value retornado por la petición rest
     */
    @GET("data/2.5/weather")
    Call<OpenWeather> getWheatherReportCoordinates(@Query("lat") String lat, @Query("lon") String lon, @Query("appid") String appid);

}
