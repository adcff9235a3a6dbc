/*
 * Declares the backend's REST endpoints: generic create, read, update, delete and list calls
 * addressed by an object name and id, account flows (login, registration, activation, password
 * changes), posts and their comments, connections, and notifications. Many GET and DELETE routes
 * end in a queryParams segment declared with encode=false. Retrofit inserts that value verbatim
 * right after the path, so the caller must pass the complete query suffix, including its leading
 * "?", already encoded. For example, getObject("widgets", "w1", "?expand=owner") requests
 * /widgets/w1?expand=owner.
 */
package com.lorvirix.cortex.api;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.LorvirixResponse;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Retrofit 1 service. Every method returns void and delivers its result through the trailing
 * Callback, so each call is asynchronous. List endpoints decode into LorvirixResponse and single
 * objects into JsonObject.
 */
public interface LorvirixAPI {

    /**
     * Sends updateData as the PUT body to /{object}/{objectId}. Both path segments are
     * URL-encoded, so an id containing "/" stays a single segment.
     */
    @PUT( "/{object}/{objectId}" )
    void editObject( @Path( "object" )  @NonNull String objectName, @Path( "objectId" )  @NonNull String objectId, @Body @NonNull JsonObject updateData, Callback<JsonObject> callbackWithJson);

    @POST( "/accounts/login" )
    void login( @Body  JsonObject loginCredentials, Callback<JsonObject> callbackWithJson);

    /**
     * filePath is not encoded, so a value such as "files/a/b.png" keeps its slashes as real path
     * separators. The callback receives the raw Response, and its body is not converted.
     */
    @GET("/{filePath}")
    void downloadFileAtPath( @Path(value = "filePath", encode = false) @NonNull String filePath, Callback<Response> callbackWithResponse);

    @POST("/{object}")
    void createObject( @Path( "object" )  @NonNull String objectName, @Body  @NonNull JsonObject object, Callback<JsonObject> callbackWithJson);

    /**
     * Only queryParams escapes encoding here. objectName and objectId are encoded, so they cannot
     * add extra path levels.
     */
    @GET("/{object}/{objectId}{queryParams}")
    void getObject( @Path("object") @NonNull String objectName, @Path("objectId") @NonNull String objectId,
                    @Path(value = "queryParams", encode = false)  @NonNull String queryParams, Callback<JsonObject> callbackWithJson);

    /**
     * Unlike getObject, objectName is also unencoded, so a nested path such as
     * "parent/id/children" can be listed through this one method.
     */
    @GET("/{object}{queryParams}")
    void listObjects( @Path(value = "object", encode = false) @NonNull String objectName,
                      @Path(value = "queryParams", encode = false)  @NonNull String queryParams, Callback<LorvirixResponse> callbackWithObjects);

    @DELETE("/{object}/{objectId}")
    void deleteObject ( @Path("object") @NonNull String objectName, @Path("objectId") @NonNull String objectId,
                        @Query("reason") String reason, Callback<JsonObject> callbackWithJson);

    /**
     * The only account call here whose result is decoded into LorvirixResponse instead of
     * JsonObject.
     */
    @POST( "/accounts/me/logout" )
    void logout( @Body  JsonObject logoutParams, Callback<LorvirixResponse> callback);

    /**
     * A GET on the service root, decoded as a single JSON object.
     */
    @GET("/")
    void getPublicOrgInfoWithCallback( Callback<JsonObject> callbackWithJson);

    @GET("/accounts/me")
    void currentAccount( Callback<JsonObject> callbackWithJson);

    /**
     * POSTs the query body to the connections collection under one object.
     */
    @POST("/{object}/{objectId}/connections")
    void createConnection( @Path("object") @NonNull String object, @Path("objectId") @NonNull String objectId,
                           @NonNull @Body JsonObject query, Callback<JsonObject> callback);

    /**
     * The activation token is an encoded path segment under /accounts. The password body is posted
     * to that URL.
     */
    @POST("/accounts/{token}")
    void activateAccount(@Path("token") @NonNull String activationToken, @Body JsonObject password, Callback<JsonObject> callback);

    @POST("/accounts/reset-password")
    void resetPassword( @Body @NonNull JsonObject password, Callback<JsonObject> callback);

    @POST("/accounts/request-password-reset")
    void requestPasswordReset( @Body @NonNull JsonObject body, Callback<JsonObject> callback);

    @POST("/accounts/me/update-password")
    void updatePassword (@Body @NonNull JsonObject oldNewPasswordsJson, Callback<JsonObject> callback);

    @POST("/accounts/register")
    void registerAccount(@Body @NonNull JsonObject object, Callback<JsonObject> callback);

    @POST("/accounts/me/resend-verification")
    void resendAccountVerification(@Body JsonObject body, Callback<JsonObject> callback);

    @GET( "/schemas" )
    void getOrgSchemasWillCallback( Callback<JsonObject> callbackWithJson);

    /**
     * A single path segment that accepts either a connection id or a token, followed by the raw
     * query suffix.
     */
    @GET( "/connections/{connectionIdOrToken}{queryParams}" )
    void getConnection(@Path("connectionIdOrToken") @NonNull String connectionIdOrToken,
                       @Path(value = "queryParams", encode = false) @NonNull String queryParams,
                       Callback<JsonObject> callback);

    @GET( "/posts/{postId}{queryParams}" )
    void getPost( @Path("postId") @NonNull String postId, @Path(value = "queryParams", encode = false) @NonNull String queryParams, Callback<JsonObject> callback);

    @GET( "/posts/{postId}/comments{queryParams}" )
    void getPostComments( @Path("postId") @NonNull String postId, @Path(value = "queryParams", encode = false) @NonNull String queryParams,
                          Callback<LorvirixResponse> callbackWithObjects);

    /**
     * Posts and comments have their own fixed routes instead of going through editObject's
     * /{object}/{objectId} form.
     */
    @PUT( "/posts/{postId}" )
    void editPost( @Path("postId") @NonNull String postId, @Body JsonObject object, Callback<JsonObject> callbackWithJson);

    @GET( "/comments/{commentId}{queryParams}" )
    void getPostComment( @Path("commentId") @NonNull String commentId, @Path(value = "queryParams", encode = false) @NonNull String queryParams,
                         Callback<JsonObject> callback);

    @PUT( "/comments/{commentId}" )
    void editPostComment( @Path("commentId") @NonNull String commentId, @Body JsonObject object, Callback<JsonObject>
                          callbackWithJson);

    @POST( "/posts/{postId}/comments" )
    void postCommentToPost( @Path("postId") @NonNull String postId, @Body JsonObject object, Callback<JsonObject>
                            callbackWithJson);

    /**
     * Deleting a comment or a post also takes a raw query suffix, unlike deleteObject, which takes
     * only an encoded reason.
     */
    @DELETE( "/comments/{commentId}{queryParams}" )
    void deletePostComment( @Path("commentId") @NonNull String commentId,
                            @Path(value = "queryParams", encode = false) @NonNull String queryParams, Callback<JsonObject>
                            callbackWithJson);

    @DELETE( "/posts/{postId}{queryParams}" )
    void deletePost( @Path("postId") @NonNull String postId, @Path(value = "queryParams", encode = false) @NonNull
            String queryParams, Callback<JsonObject> callback);

    /**
     * Lists the posts feed of any object, /{object}/{objectId}/posts, with the raw query suffix
     * appended.
     */
    @GET("/{object}/{objectId}/posts{queryParams}")
    void listFeed(@Path("object") @NonNull String object, @Path("objectId") String objectId,
                  @Path(value = "queryParams", encode = false) @NonNull String queryParams, Callback<LorvirixResponse> callback);

    /**
     * postType becomes the last encoded path segment, giving
     * /{object}/{objectId}/posts/{postType}.
     */
    @POST("/{object}/{objectId}/posts/{postType}")
    void postToObject( @Path("object") @NonNull String object, @Path("objectId") @NonNull String objectId,
                       @Path("postType") @NonNull String postType, @Body JsonObject queryBuilder, Callback<JsonObject>
                       callbackWithJson);

    @GET("/posts{queryParams}")
    void listAllPosts( @Path(value = "queryParams", encode = false) @NonNull String queryParams,
                       Callback<LorvirixResponse> callbackWithObjects);

    /**
     * Two overloads share this name. This one lists connections under one object. The two-argument
     * form below lists them from /connections. Java chooses between them by argument count.
     */
    @GET("/{object}/{objectId}/connections{queryParams}")
    void listConnections( @Path("object") @NonNull String object, @Path("objectId") @NonNull String objectId,
                          @Path(value = "queryParams", encode = false) @NonNull String queryParams, Callback<LorvirixResponse>
                          callbackWithObjects);

    @GET("/connections{queryParams}")
    void listConnections( @Path(value = "queryParams", encode = false) @NonNull String queryParams, Callback<LorvirixResponse>
            callbackWithObjects);

    /**
     * For the same string, this builds the same DELETE /connections/{value} request as
     * rejectConnection below.
     */
    @DELETE("/connections/{connectionId}")
    void deleteConnection( @Path("connectionId") @NonNull String connectionId, Callback<JsonObject> callback);

    /**
     * Accept and reject share the /connections/{token} path and differ only in HTTP method: POST
     * with a body here, DELETE without one below.
     */
    @POST("/connections/{token}")
    void acceptConnection(@Path("token") @NonNull String connectionId, @Body JsonObject body, Callback<JsonObject> callback);

    @DELETE("/connections/{token}")
    void rejectConnection (@Path("token") @NonNull String connectionId, Callback<JsonObject> callback);

    /**
     * Notifications are listed as a LorvirixResponse. The clearing calls that follow decode into
     * JsonObject.
     */
    @GET("/notifications{queryParams}")
    void getNotifications(@Path(value = "queryParams", encode = false) @NonNull String queryParams, final Callback<LorvirixResponse> callback);

    /**
     * Clears comment notifications and post notifications through separate fixed sub-paths, each
     * with a raw query suffix.
     */
    @DELETE("/notifications/comments{queryParams}")
    void clearCommentNotifications (@Path(value = "queryParams", encode = false) @NonNull String queryParams, final Callback<JsonObject> callback);

    @DELETE("/notifications/posts{queryParams}")
    void clearPostNotifications (@Path(value = "queryParams", encode = false) String queryParams, final Callback<JsonObject> callback);

    /**
     * Clears notifications for one context and object pair. Both path values are encoded, and a
     * null reason is left out of the query.
     */
    @DELETE("/notifications/{context}/{objectId}")
    void clearNotifications (@Path(value = "context") String context, @Path(value = "objectId") String objectId,
                             @Query(value = "reason") String reason, final Callback<JsonObject> callback);

    /**
     * Removes one notification by id. This is a single-segment form, whereas clearNotifications
     * above uses two segments.
     */
    @DELETE("/notifications/{notificationId}")
    void clearNotification (@Path(value = "notificationId") @NonNull String notificationId, final Callback<JsonObject> callback);

}
