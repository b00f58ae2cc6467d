/*
 * Declares the Retrofit endpoints of a location flow under where/, each keyed by playerId, token
 * and flavor. Paths are paired by HTTP method: where/add is both POSTed and DELETEd, where/confirm
 * is both POSTed and DELETEd, and where/locate is PUT and read with GET. Calls with a body send
 * form fields, while the GET and DELETE calls carry the same values as query parameters because
 * they have no form body.
 */
package org.zenvevex.neshan.api;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

import org.zenvevex.neshan.model2.ApprovalOption;
import org.zenvevex.neshan.model2.FollowStatus;

public interface WhereApi {

    /**
     * Call<Void> means callers get only the HTTP status of the reply, with no parsed body.
     */
    @FormUrlEncoded
    @POST("where/add")
    Call<Void> addWhere(@Field("playerId") int playerId,
                               @Field("token") String token,
                               @Field("flavor") String flavor,
                               @Field("code") int code);

    /**
     * longitude goes out as lng and latitude as lat, so callers must pass longitude first; time is
     * a long sent as its decimal text.
     */
    @FormUrlEncoded
    @PUT("where/locate")
    Call<Void> updateLocation(@Field("playerId") int playerId,
                              @Field("token") String token,
                              @Field("flavor") String flavor,
                              @Field("requestId") int requestId,
                              @Field("lng") double longitude,
                              @Field("lat") double latitude,
                              @Field("accuracy") double accuracy,
                              @Field("time") long time);

    /**
     * answer is an ApprovalOption that Retrofit turns into a string through its converters before
     * form-encoding it.
     */
    @FormUrlEncoded
    @POST("where/confirm")
    Call<Void> confirmWhere(@Field("playerId") int playerId,
                               @Field("token") String token,
                               @Field("flavor") String flavor,
                               @Field("requestId") int requestId,
                               @Field("answer") ApprovalOption answer);


    /**
     * The only call with a typed reply; playerName travels as a query parameter, so Retrofit
     * URL-encodes it.
     */
    @GET("where/")
    Call<FollowStatus> getWhere(@Query("playerId") int playerId,
                                           @Query("token") String token,
                                           @Query("flavor") String flavor,
                                           @Query("playerName") String playerName);

    @GET("where/locate")
    Call<Void> fetchLocateRequest(@Query("playerId") int playerId,
                                                 @Query("token") String token,
                                                 @Query("flavor") String flavor,
                                                 @Query("requestId") int requestId);

    /**
     * Same path as confirmWhere but DELETE, so requestId goes in the query string instead of a
     * form body.
     */
    @DELETE("where/confirm")
    Call<Void> deleteConfirm(@Query("playerId") int playerId,
                            @Query("token") String token,
                            @Query("flavor") String flavor,
                            @Query("requestId") int requestId);

    @DELETE("where/add")
    Call<Void> deleteWhere(@Query("playerId") int playerId,
                          @Query("token") String token,
                          @Query("flavor") String flavor,
                          @Query("requestId") int requestId);

}
