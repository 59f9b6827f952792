/*
 * Builds one shared Retrofit instance with a Gson converter when the class loads; createService
 * returns an implementation of a service interface backed by that instance.
 */
package es.zenmefen.androidiplace.util;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGeneratorIplace {
    private static final String BASE_URL = "";
    private static Retrofit.Builder builder= new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create()).baseUrl(BASE_URL);
    private static Retrofit retrofit = builder.build();

    public static <S> S createService(Class<S> serviceClass){
        return retrofit.create(serviceClass);
    }
}
