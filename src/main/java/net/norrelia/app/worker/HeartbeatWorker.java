/*
 * Reports the handset's SIM data, together with the numbers stored in preferences, to the backend,
 * either from WorkManager through doWork or at once through sendHeartbeatManually. Both paths
 * build the same Retrofit call in heartbeatCall and pass the answer to recordSent. recordSent
 * stores the send time only when the backend accepts the heartbeat. doWork blocks on the call,
 * while the manual path enqueues it and handles the answer in a callback.
 */
package net.norrelia.app.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;

import net.norrelia.app.pojo.Handset;
import net.norrelia.app.rest.RestApiServices;
import net.norrelia.app.rest.dto.HeartbeatRequest;
import net.norrelia.app.rest.dto.HeartbeatResponse;
import net.norrelia.app.utils.AppUtils;
import net.norrelia.app.utils.PrefsUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the handset's SIM data with the stored numbers to the backend, on schedule or at once.
 */
public class HeartbeatWorker extends Worker {

    public static final String UNIQUE_WORK_NAME = "heartbeat";
    private static final String TAG = "HeartbeatWorker";

    public HeartbeatWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            // An answer the backend refuses ends the work as failure, so WorkManager does not run
            // it again; only an IOException, where no answer arrived, asks for a retry.
            return recordSent(getApplicationContext(), heartbeatCall(getApplicationContext()).execute())
                    ? Result.success() : Result.failure();
        } catch (IOException e) {
            Log.e(TAG, "heartbeat failed: " + e.getMessage());
            return Result.retry();
        }
    }

    public static void sendHeartbeatManually(Context context) {
        heartbeatCall(context).enqueue(new Callback<HeartbeatResponse>() {
            @Override
            public void onResponse(@NonNull Call<HeartbeatResponse> call, @NonNull Response<HeartbeatResponse> response) {
                recordSent(context, response);
            }

            @Override
            public void onFailure(@NonNull Call<HeartbeatResponse> call, @NonNull Throwable t) {
                Log.e(TAG, "heartbeat failed: " + t.getMessage());
            }
        });
    }

    private static Call<HeartbeatResponse> heartbeatCall(Context context) {
        PrefsUtils prefs = new PrefsUtils(context);
        HeartbeatRequest request = new HeartbeatRequest(new Handset().getInstance(context));
        request.setSim1_MSISDN(prefs.getPhone1());
        request.setSim2_MSISDN(prefs.getPhone2());
        // The request reaches AppUtils.updateDevicePhoneNumbers after both stored numbers are set
        // on it.
        AppUtils.updateDevicePhoneNumbers(request, context);
        return new RestApiServices(context).sendHeartbeat(request);
    }

    private static boolean recordSent(Context context, Response<HeartbeatResponse> response) {
        if (response.isSuccessful()) {
            new PrefsUtils(context).setLastHeartbeatDatetime(System.currentTimeMillis());
        } else {
            Log.e(TAG, "heartbeat refused: " + response.code());
        }
        // The manual path ignores this flag and only relies on the stored time and the log line.
        return response.isSuccessful();
    }
}
