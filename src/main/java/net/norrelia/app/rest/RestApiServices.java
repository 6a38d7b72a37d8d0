/*
 * Wraps the backend's HTTP endpoints behind one class: the constructor builds an OkHttpClient
 * whose interceptor adds a bearer token, then a Retrofit instance using the shared Gson, then the
 * generated Api proxy. Each public method returns an unexecuted Call from that proxy; callers run
 * it with enqueue or execute, and a Call runs only once, so a retry needs clone().
 */
package net.norrelia.app.rest;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

import net.norrelia.app.App;
import net.norrelia.app.R;
import net.norrelia.app.pojo.Payout;
import net.norrelia.app.pojo.TransactionMob;
import net.norrelia.app.rest.dto.AppUserMobResponse;
import net.norrelia.app.rest.dto.BalanceRequest;
import net.norrelia.app.rest.dto.BalanceResponse;
import net.norrelia.app.rest.dto.FetchEntitiesResponse;
import net.norrelia.app.rest.dto.HeartbeatRequest;
import net.norrelia.app.rest.dto.HeartbeatResponse;
import net.norrelia.app.rest.dto.LoginRequest;
import net.norrelia.app.rest.dto.LoginResponse;
import net.norrelia.app.rest.dto.PayoutResponse;
import net.norrelia.app.rest.dto.PhoneNumRegisterRequest;
import net.norrelia.app.rest.dto.PinVerifyRequest;
import net.norrelia.app.rest.dto.PinVerifyResponse;
import net.norrelia.app.rest.dto.UpdatePaymentMethodRequest;
import net.norrelia.app.rest.dto.UserRegisterRequest;
import net.norrelia.app.rest.dto.UserRegisterResponse;
import net.norrelia.app.utils.PrefsUtils;
import net.norrelia.app.utils.TimeHelper;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The app's backend. Its base URL is the string resource api_base_url; every request carries the
 * stored token, and callbacks run on the main thread.
 */
public class RestApiServices {

    /**
     * Shared with ErrorUtils, so success and error bodies parse alike; Date fields such as those
     * in Payout and TransactionMob are read and written with TimeHelper.DEFAULT_DB_PATTERN.
     */
    public static final Gson GSON = new GsonBuilder().setDateFormat(TimeHelper.DEFAULT_DB_PATTERN).create();

    /**
     * Paths have no leading slash, so Retrofit resolves them under the base URL's path; Retrofit
     * also requires that base URL to end with a slash.
     */
    interface Api {
        @POST("api/login")
        Call<LoginResponse> login(@Body LoginRequest request);

        @POST("api/register")
        Call<UserRegisterResponse> register(@Body UserRegisterRequest request);

        /**
         * The email goes in the query string and the request has no body.
         */
        @POST("api/password/reset")
        Call<Void> resetPasswordEmail(@Query("email") String email);

        @POST("api/email/verify")
        Call<Void> verifyEmailAddressEmail(@Query("email") String email);

        @GET("api/users/{id}")
        Call<AppUserMobResponse> getUser(@Path("id") Long userId);

        @PUT("api/users/payment-method")
        Call<Void> updatePaymentMethod(@Body UpdatePaymentMethodRequest request);

        @POST("api/balance")
        Call<List<BalanceResponse>> getBalance(@Body BalanceRequest request);

        /**
         * No body: the user id in the path is the only input.
         */
        @POST("api/users/{id}/payouts")
        Call<PayoutResponse> requestPayout(@Path("id") Long userId);

        @GET("api/users/{id}/payouts")
        Call<FetchEntitiesResponse<Payout>> getPayouts(@Path("id") Long userId, @Query("status") String status,
                                                       @Query("sort") String sort, @Query("limit") Integer limit,
                                                       @Query("offset") Integer offset);

        @GET("api/users/{id}/transactions")
        Call<FetchEntitiesResponse<TransactionMob>> getTransactions(@Path("id") Long userId, @Query("source") String source,
                                                                    @Query("status") String status, @Query("from") String from,
                                                                    @Query("to") String to, @Query("limit") Integer limit,
                                                                    @Query("offset") Integer offset);

        @POST("api/heartbeat")
        Call<HeartbeatResponse> sendHeartbeat(@Body HeartbeatRequest request);

        @GET("api/users/{id}/phones")
        Call<List<String>> getPhoneNumbers(@Path("id") Long userId);

        @POST("api/phones/register")
        Call<String> phoneRegistration(@Body PhoneNumRegisterRequest request);

        @POST("api/phones/remove")
        Call<String> phoneRemove(@Body PhoneNumRegisterRequest request);

        /**
         * The IMEI goes in the query string; the reply body is a single number.
         */
        @GET("api/phones/attempts")
        Call<Long> verifyPinAttemptsForImei(@Query("imei") String imei);

        @POST("api/phones/verify")
        Call<PinVerifyResponse> verifyPhoneByPin(@Body PinVerifyRequest request);

        /**
         * The String body goes through the Gson converter, so it is sent as a quoted, escaped JSON
         * string, not raw text.
         */
        @POST("api/log")
        Call<String> logFetch(@Body String log);
    }

    /**
     * Built once per RestApiServices; each instance also builds its own OkHttpClient, so separate
     * instances do not share a connection pool.
     */
    private final Api api;

    /**
     * A null context stands for the application.
     */
    public RestApiServices(Context context) {
        // With a null context App.getInstance() is used, so this path needs App.onCreate to have
        // run first.
        Context appContext = context != null ? context.getApplicationContext() : App.getInstance();
        PrefsUtils prefs = new PrefsUtils(appContext);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("Authorization", "Bearer " + prefs.getToken()).build()))
                .build();
        api = new Retrofit.Builder()
                .baseUrl(appContext.getString(R.string.api_base_url))
                .client(client)
                .callbackExecutor(ContextCompat.getMainExecutor(appContext))
                .addConverterFactory(GsonConverterFactory.create(GSON))
                .build()
                .create(Api.class);
    }

    public Call<LoginResponse> login(LoginRequest request) {
        return api.login(request);
    }

    public Call<UserRegisterResponse> register(UserRegisterRequest request) {
        return api.register(request);
    }

    public Call<Void> resetPasswordEmail(String email) {
        return api.resetPasswordEmail(email);
    }

    public Call<Void> verifyEmailAddressEmail(String email) {
        return api.verifyEmailAddressEmail(email);
    }

    public Call<AppUserMobResponse> getUser(Long userId) {
        return api.getUser(userId);
    }

    public Call<Void> updatePaymentMethod(UpdatePaymentMethodRequest request) {
        return api.updatePaymentMethod(request);
    }

    /**
     * The list holds one BalanceResponse per status.
     */
    public Call<List<BalanceResponse>> getBalance(BalanceRequest request) {
        return api.getBalance(request);
    }

    public Call<PayoutResponse> requestPayout(Long userId) {
        return api.requestPayout(userId);
    }

    /**
     * Pass null for any parameter that should not be sent as a query value.
     */
    public Call<FetchEntitiesResponse<Payout>> getPayouts(Long userId, String status, String sort, Integer limit, Integer offset) {
        return api.getPayouts(userId, status, sort, limit, offset);
    }

    public Call<FetchEntitiesResponse<TransactionMob>> getTransactions(Long userId, String source, String status, String from,
                                                                       String to, Integer limit, Integer offset) {
        return api.getTransactions(userId, source, status, from, to, limit, offset);
    }

    public Call<HeartbeatResponse> sendHeartbeat(HeartbeatRequest request) {
        return api.sendHeartbeat(request);
    }

    public Call<List<String>> getPhoneNumbers(Long userId) {
        return api.getPhoneNumbers(userId);
    }

    public Call<String> phoneRegistration(PhoneNumRegisterRequest request) {
        return api.phoneRegistration(request);
    }

    public Call<String> phoneRemove(PhoneNumRegisterRequest request) {
        return api.phoneRemove(request);
    }

    public Call<Long> verifyPinAttemptsForImei(String imei) {
        return api.verifyPinAttemptsForImei(imei);
    }

    public Call<PinVerifyResponse> verifyPhoneByPin(PinVerifyRequest request) {
        return api.verifyPhoneByPin(request);
    }

    public Call<String> logFetch(String log) {
        return api.logFetch(log);
    }
}
