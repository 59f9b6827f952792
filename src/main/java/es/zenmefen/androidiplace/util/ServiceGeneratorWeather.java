/*
 * Builds a Retrofit client with a Gson converter for the given API interface. Its base URL comes
 * from the app's default shared preferences and falls back to the public weather endpoint.
 */
package es.zenmefen.androidiplace.util;

import android.preference.PreferenceManager;

import es.zenmefen.androidiplace.controller.IplaceApplication;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGeneratorWeather {
    private static final String BASE_URL = "https://api.openweathermap.org/";

    /**
     * The base URL is the "weatherUrl" setting, read on every call.
     */
    public static <S> S createService(Class<S> serviceClass) {
        String baseUrl = PreferenceManager.getDefaultSharedPreferences(IplaceApplication.getInstance()).getString("weatherUrl", BASE_URL);
        // A new Retrofit instance is built for each service, so a changed setting applies to the
        // next one; Retrofit rejects a base URL that does not end in a slash.
        return new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create()).baseUrl(baseUrl).build().create(serviceClass);
    }
}
