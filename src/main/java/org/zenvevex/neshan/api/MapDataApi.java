/*
 * Declares the Retrofit endpoints for map feedback: reading and voting on point and road errors,
 * posting user events, point images and comments, and fetching events and the nearest road. Each
 * method only builds a Call. The tasks in this document get the instance from
 * ServiceFactory.getNeshanService() and enqueue it, and Retrofit converts the reply body into the
 * declared type. In form-encoded methods each @Field goes into the form body and each @Path value
 * is substituted into the relative URL, so one request can carry data in both places.
 */
package org.zenvevex.neshan.api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.neshan.model2.MapEvent;
import org.zenvevex.neshan.model2.PointError;
import org.zenvevex.neshan.model2.Road;
import org.zenvevex.neshan.model2.RoadError;

/**
 * Every uuid form field identifies the user; SaveUserEventTask and AddPointWithMediaTask fill it
 * from AppHelper.getLoginToken.
 */
public interface MapDataApi {

    /**
     * Unlike the paged call below, this one returns a concrete ArrayList and takes no page number.
     */
    @FormUrlEncoded
    @POST("point/getPointErrorsByLocation")
    Call<ArrayList<PointError>> getPointErrorsByLocation(@Field("uuid") String uuid,
                                                                    @Field("x") double x,
                                                                    @Field("y") double y);

    /**
     * page, x and y are all plain form fields; nothing here bounds the page value.
     */
    @FormUrlEncoded
    @POST("point/getPointErrors")
    Call<List<PointError>> getPointErrors(@Field("uuid") String uuid,
                                                     @Field("page") int page,
                                                     @Field("x") double x,
                                                     @Field("y") double y);

    /**
     * avn goes into the URL path, not the form; AddPointWithMediaTask passes 18 for it and sends
     * image and audio as base64 text, or as empty strings when a file is absent.
     */
    @FormUrlEncoded
    @POST("Events/setUserEvent/{avn}")
    Call<Boolean> setUserEvent(@Path("avn") int avn,
                                          @Field("uuid") String uuid,
                                          @Field("x") double x,
                                          @Field("y") double y,
                                          @Field("description") String description,
                                          @Field("image") String image,
                                          @Field("audio") String audio);

    /**
     * The image travels inline as base64 text in a form field, so large images make large form
     * bodies; both ids are path segments.
     */
    @FormUrlEncoded
    @POST("point/{pointId}/setPointImages/{avn}")
    Call<Integer> setPointImages(@Path("pointId") int pointId,
                                @Path("avn") int avn,
                                @Field("uuid") String uuid,
                                @Field("image") String base64Image
    );


    /**
     * The only call with no parameters and no form body, so it carries no user key; the reply is
     * parsed straight into a list of MapEvent.
     */
    @GET("Events/getEvents")
    Call<List<MapEvent>> getEvents();

    /**
     * voteType is a free string; nothing here restricts it to particular values.
     */
    @FormUrlEncoded
    @POST("point/setPointErrorValidation/{pointErrorId}")
    Call<Boolean> setPointErrorValidation(@Path("pointErrorId") int pointErrorId,
                                                     @Field("uuid") String uuid,
                                                     @Field("voteType") String voteType);

    /**
     * pointId in the path selects the point, while errorType, image and description travel in the
     * form body.
     */
    @FormUrlEncoded
    @POST("point/{pointId}/setPointError")
    Call<Boolean> setPointError(@Path("pointId") int pointId,
                                           @Field("uuid") String uuid,
                                           @Field("errorType") String type,
                                           @Field("image") String image,
                                           @Field("description") String description);

    /**
     * SaveUserEventTask sends both the snapped and the raw GPS coordinates here, and
     * timeDifference is the absolute gap in milliseconds between capture time and send time.
     */
    @FormUrlEncoded
    @POST("UserEvents/saveEvent")
    Call<Boolean> saveEvent(
            @Field("uuid") String uuid,
            @Field("type") String type,
            @Field("snappedX") double snappedX,
            @Field("snappedY") double snappedY,
            @Field("gpsX") double gpsX,
            @Field("gpsY") double gpsY,
            @Field("speed") int speed,
            @Field("degree") float degree,
            @Field("timeDifference") long timeDifference);

    @FormUrlEncoded
    @POST("point/{pointId}/addCommentAndRate/{avn}")
    Call<Integer> addCommentAndRate(@Path("pointId") int pointId,
                                   @Path("avn") int avn,
                                   @Field("uuid") String uuid,
                                   @Field("text") String text,
                                   @Field("rate") int rate);

    /**
     * Booleans are form-encoded as true or false text, while directionError and limitAccessError
     * are sent as strings; x and y go along with the road id.
     */
    @FormUrlEncoded
    @POST("road/setRoadError")
    Call<Boolean> setRoadError(
            @Field("uuid") String uuid,
            @Field("roadId") int roadId,
            @Field("invalidName") boolean invalidName,
            @Field("newName") String newName,
            @Field("shapeError") boolean shapeError,
            @Field("directionError") String directionError,
            @Field("roadPublic") boolean roadPublic,
            @Field("closed") boolean closed,
            @Field("limitAccessError") String limitAccessError,
            @Field("uturn") boolean uturn,
            @Field("description") String description,
            @Field("x") double x,
            @Field("y") double y
    );

    /**
     * Unlike the other calls it sends no uuid, only a coordinate pair, and expects a single Road
     * object.
     */
    @FormUrlEncoded
    @POST("road/getNearestRoad")
    Call<Road> getNearestRoad(@Field("x") double x,
                             @Field("y") double y);


    @FormUrlEncoded
    @POST("road/setRoadErrorValidation/{roadErrorId}")
    Call<Boolean> setRoadErrorValidation(@Path("roadErrorId") int roadErrorId,
                                        @Field("uuid") String uuid,
                                        @Field("voteType") String voteType);

    /**
     * The form field is still named uuid even though the Java parameter is loginToken.
     */
    @FormUrlEncoded
    @POST("road/getRoadErrors")
    Call<List<RoadError>> getRoadErrors(@Field("uuid") String loginToken,
                                       @Field("page") int page,
                                       @Field("x") double x,
                                       @Field("y") double y);
}
