/*
 * Activity that obtains screen-capture consent and hands the outcome to the AoqScreenShareManager
 * returned by AoqScreenShareLifecycleBridge.current(). launch() passes a generation number, which
 * onCreate reads back as captureToken and attaches to each result or failure report. On Android 13
 * and later, without notification permission, it first requests POST_NOTIFICATIONS and then
 * continues to the projection request whatever the answer. It finishes after forwarding the
 * projection result or after a launch failure.
 */
package com.alibaba.aoq.clientsdk.screenshare;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

/**
 * 辅助 Activity：申请通知权限与 MediaProjection 授权后回传结果。
 */
public final class AoqScreenCaptureAssistantActivity extends Activity {

    private static final String TAG = "AoqScreenAssistAct";

    /**
     * Intent extra carrying the generation from launch() to onCreate.
     */
    private static final String EXTRA_CAPTURE = "aoq.capture.generation";

    /**
     * Separate request codes let each result callback recognise its own request.
     */
    private static final int REQ_PROJECTION = 21328;

    private static final int REQ_POST_NOTIFICATIONS = 21329;

    private long captureToken;

    /**
     * Read once in onCreate; when null, results and failures are dropped but the activity still
     * finishes.
     */
    private AoqScreenShareManager owner;

    private void deliverResult(int resultCode, Intent projectionData) {
        AoqScreenShareManager m = owner;
        if (m != null) {
            m.onActivityResult(captureToken, resultCode, projectionData);
        }
    }

    /** 启动辅助 Activity，携带捕获代次。 */
    public static void launch(Context context, long generation) {
        Intent i = new Intent(context, AoqScreenCaptureAssistantActivity.class);
        i.putExtra(EXTRA_CAPTURE, generation);
        // Required because the caller may pass a non-Activity context, such as an application or
        // service context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    private void reportLaunchFailure(String phase, Exception e) {
        AoqScreenShareManager m = owner;
        if (m != null) {
            // Produces e.g. "stage=projection_service exception=" followed by the full stack
            // trace.
            String detail =
                    "stage="
                            + phase
                            + " exception="
                            + Log.getStackTraceString(e);
            m.onAuthorizationFailure(captureToken, detail);
        }
        finish();
    }

    private void startProjectionRequest() {
        MediaProjectionManager mgr =
                (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (mgr == null) {
            Log.e(TAG, "MediaProjectionManager null");
            reportLaunchFailure("projection_service", new IllegalStateException("MediaProjectionManager unavailable"));
            return;
        }
        try {
            startActivityForResult(mgr.createScreenCaptureIntent(), REQ_PROJECTION);
        } catch (Exception e) {
            reportLaunchFailure("projection_permission_request", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the projection result is forwarded, together with the user's resultCode and data;
        // the activity finishes for any request code.
        if (requestCode == REQ_PROJECTION) {
            deliverResult(resultCode, data);
        }
        finish();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getIntent();
        // Falls back to -1 when the activity is started without the extra.
        captureToken = launch.getLongExtra(EXTRA_CAPTURE, -1L);
        owner = AoqScreenShareLifecycleBridge.current();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Below Android 13, or when the permission is already granted, it goes straight to the
            // projection request.
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                try {
                    requestPermissions(
                            new String[] {Manifest.permission.POST_NOTIFICATIONS},
                            REQ_POST_NOTIFICATIONS);
                } catch (RuntimeException e) {
                    reportLaunchFailure("notification_permission_request", e);
                }
                // Returns so that the projection request waits for onRequestPermissionsResult.
                return;
            }
        }
        startProjectionRequest();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_POST_NOTIFICATIONS) {
            // Proceeds regardless of grantResults, so a denied notification permission still leads
            // to the capture prompt.
            startProjectionRequest();
        }
    }
}
