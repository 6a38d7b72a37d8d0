/*
 * Screen for requesting runtime permissions. A button asks for every permission reported missing,
 * and the activity moves on to MainActivity once the mandatory list is empty or a request comes
 * back fully granted. The two static list builders decide what is missing; both return a newly
 * created list to which nothing is added.
 */
package net.norrelia.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class GrantPermissionsActivity extends AppCompatActivity {

    public static final int PERMISSION_REQUEST_READ_SMS = 1;
    public static final int PERMISSION_REQUEST_READ_PHONE_STATE = 2;
    public static final int PERMISSIONS_ALL_REQUEST = 100;

    private Context mContext;

    private Button mGrantPermissions;

    /**
     * requestPermissions on an Activity exists from API 23, hence the annotation on onCreate,
     * whose click handler calls it.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grant_permissions);
        mGrantPermissions = findViewById(R.id.btnGrantPermissions);

        getAppMissingPermissions(this);

        mGrantPermissions.setOnClickListener(v -> {
            List<String> missingPermissionList = getAppMissingPermissions(this);
            if (!missingPermissionList.isEmpty())
                requestPermissions(missingPermissionList.toArray(new String[missingPermissionList.size()]), PERMISSIONS_ALL_REQUEST);
        });

        // finish only schedules the close, so startActivity below still runs; the activity is
        // replaced by MainActivity when nothing mandatory is missing.
        if (getAppMissingMandatoryPermissions(this).isEmpty()){
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_ALL_REQUEST){
            // The first denied entry aborts with a toast and leaves the screen open for another
            // attempt; an empty result array skips the loop and counts as all granted.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Need all permissions granted", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, "Granted all permissions", Toast.LENGTH_SHORT).show();
            finish();
            startActivity(new Intent(this, MainActivity.class));
        }

    }

    public static boolean missingPermissions(Context context){
        return !getAppMissingPermissions(context).isEmpty();
    }

    public static List<String> getAppMissingPermissions(Context context){

        List<String> requiredPermissions = new ArrayList<>();

        return requiredPermissions;
    }

    public static List<String> getAppMissingMandatoryPermissions(Context context){

        List<String> requiredPermissions = new ArrayList<>();

        return requiredPermissions;
    }
}
