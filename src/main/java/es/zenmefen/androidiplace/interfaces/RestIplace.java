package es.zenmefen.androidiplace.interfaces;

import es.zenmefen.androidiplace.model.beans.Zone;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Interface que permite conectar con REST del Iplace Server (mediante Retrofit)
 */

public interface RestIplace {

    /**
     * Obtener lista de zonas
     *
     * @param token Token del place
     * @return Call que contiene el value retornado por la petición rest
     */
    @FormUrlEncoded
    @POST("AppSrv?action=getZone")
    Call<Zone> getZone(@Field("token") String token);

}
