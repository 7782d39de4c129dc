/*
 * Startup gate that, on every resume, checks Bluetooth support, runtime permissions, and whether
 * Bluetooth and GPS are on. It then keeps ConnectionService running and asks the server whether a
 * newer app version exists before routing to the guide, login or home screen. onResume drives the
 * chain, and the permission callback repeats the Bluetooth, GPS and service checks and then routes
 * directly. All routing goes through openNextScreen, which delays it by 2000 ms on mHandler and
 * drops it if the activity is no longer resumed, so each later resume starts the chain again. The
 * dialog fields let onPause dismiss whatever is showing and keep the prompts from stacking
 * duplicates.
 */
package cn.melletor.guard.activity;

import android.arch.lifecycle.Lifecycle;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.melletor.guard.R;
import cn.melletor.guard.model.net.Member;
import cn.melletor.guard.model.net.Parameter;
import cn.melletor.guard.model.net.Result;
import cn.melletor.guard.model.net.VersionUpdate;
import cn.melletor.guard.service.ConnectionService;
import cn.melletor.guard.util.ApiConfig;
import cn.melletor.guard.util.ConnectionPreferences;
import cn.melletor.guard.util.Navigator;
import cn.melletor.guard.util.Session;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.bosch.phyd.sdk.SdkContext;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

public class SplashActivity extends AppCompatActivity {

    /**
     * Kept so onResume does not request permissions again while the denial message is still on
     * screen.
     */
    private Snackbar snackbar;
    /**
     * Held so that promptEnableBluetooth and promptEnableGps skip creating a second copy while one
     * is showing, and so that onPause can dismiss them.
     */
    private AlertDialog bluetoothDialog;
    private AlertDialog gpsDialog;
    /**
     * Only the Bluetooth-unsupported alert is stored here; it is kept so that dismissDialogs can
     * close it on pause.
     */
    private AlertDialog alertDialog;
    /**
     * Main-looper handler for the delayed routing. onResume clears every pending callback on it
     * once all prerequisites hold, so a route queued by the permission callback does not also
     * fire.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Bound by ButterKnife in onCreate and used as the anchor view for both permission snackbars.
     */
    @BindView(R.id.splash_main_view)
    public RelativeLayout mLayoutView;

    /**
     * Reloaded from the FirstStart preference on each resume, defaulting to true. While it is
     * true, routing always goes to the guide and the stored login is never checked.
     */
    private boolean isFirstStart = true;

    /**
     * OK tries to open the download URL and falls back to normal routing when no app can handle
     * it; cancel closes the app when the update is forced, otherwise routing continues. Back does
     * not close it. Not shown while the screen is not in front; onResume checks again.
     */
    private void showUpdateDialog(final VersionUpdate update) {
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("版本更新");
        builder.setMessage("发现新的版本 " + update.getVersionName() + " ，是否更新？")
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // If a viewer opens, this screen stays behind it, and returning
                            // triggers onResume, which runs the version check again.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(update.getDownloadUrl())));
                        } catch (ActivityNotFoundException ex) {
                            openNextScreen();
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (update.getForceUpdate()) {
                            finish();
                        } else {
                            openNextScreen();
                        }
                        dialog.dismiss();
                    }
                })
        .create()
        .show();
    }

    /**
     * One-button dialog stored in alertDialog. onResume uses it non-cancelable when Bluetooth
     * hardware is missing, and that path never routes, so the app stays on the splash screen.
     */
    private void showAlertDialog(String title, String message, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Routes after a 2000 ms delay on the main looper. First start wins over everything; a stored
     * token plus member id triggers a member detail fetch; anything else goes to login. Nothing
     * opens while the screen is not in front; onResume routes again.
     */
    private void openNextScreen() {
        mHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                            return;
                        }
                        if (isFirstStart) {
                            Navigator.openGuide(SplashActivity.this, true);
                            return;
                        }
                        // Both the token and the member id must be non-empty. The detail request
                        // then confirms the stored session: a network error, a non-200 code or
                        // null data sends the user to login, and success refreshes the cached
                        // member before home opens.
                        if (!TextUtils.isEmpty(Session.getInstance().getToken()) && !TextUtils.isEmpty(Session.getInstance().getMemberId())) {
                            String url = ApiConfig.baseUrl + "v1/member/detail";
                            Member member = new Member();
                            member.setId(Session.getInstance().getMemberId());
                            OkHttpUtils.postString().url(url)
                                    .content(JSON.toJSONString(new Parameter(member)))
                                    .mediaType(MediaType.parse("application/json; charset=utf-8"))
                                    .build()
                                    .execute(new Callback<Result<Member>>() {
                                        @Override
                                        public Result<Member> parseNetworkResponse(Response response, int id) throws Exception {
                                            return JSON.parseObject(response.body().string(), new TypeReference<Result<Member>>() {
                                            });
                                        }

                                        @Override
                                        public void onError(Call call, Exception e, int id) {
                                            Navigator.openLogin(SplashActivity.this, true);
                                        }

                                        @Override
                                        public void onResponse(Result<Member> res, int id) {
                                            if (res.getCode() != 200) {
                                                Navigator.openLogin(SplashActivity.this, true);
                                                return;
                                            }

                                            if (res.getData() == null) {
                                                Navigator.openLogin(SplashActivity.this, true);
                                                return;
                                            }

                                            // The id from the server response replaces the stored
                                            // member id before the member object is cached.
                                            Session.getInstance().setMemberId(res.getData().getId());
                                            Session.getInstance().setMember(res.getData());
                                            Navigator.openHome(SplashActivity.this, true);
                                        }
                                    });
                        } else {
                            Navigator.openLogin(SplashActivity.this, true);
                        }
                    }
                }, 2000);
    }

    /**
     * Request code 12355 ties the system's reply to the matching branch in
     * onRequestPermissionsResult; the permission list comes from Navigator.getPermissions.
     */
    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, Navigator.getPermissions(), 12355);
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and it opens the system Bluetooth
     * enable request with code 5432. Returning from that request resumes this activity, and
     * onResume then re-checks the Bluetooth state.
     */
    private void promptEnableBluetooth() {
        if (bluetoothDialog != null && bluetoothDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enable_BLE);
        builder.setMessage(R.string.required_BLE)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 5432);
                    }
                });
        bluetoothDialog = builder.create();
        bluetoothDialog.show();
    }

    /**
     * Same pattern as the Bluetooth prompt: a non-cancelable dialog whose OK opens the location
     * source settings with code 6783, and the next onResume re-checks whether GPS is on.
     */
    private void promptEnableGps() {
        if (gpsDialog != null && gpsDialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.enable_GPS);
        builder.setMessage(R.string.required_GPS)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 6783);
                    }
                });
        gpsDialog = builder.create();
        gpsDialog.show();
    }

    /**
     * Runs on every pause so no dialog stays attached to a screen that has left the foreground;
     * onResume shows again whichever prompts are still needed.
     */
    private void dismissDialogs() {
        if (gpsDialog != null && gpsDialog.isShowing()) {
            gpsDialog.dismiss();
        }
        if (bluetoothDialog != null && bluetoothDialog.isShowing()) {
            bluetoothDialog.dismiss();
        }
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ButterKnife.bind(this); // bind the views
    }

    @Override
    protected void onPause() {
        dismissDialogs();
        super.onPause();
    }

    /**
     * Handles only request 12355. When permissions are granted, it prompts for the first missing
     * item, Bluetooth before GPS, and starts the service and routes only when both are on. When
     * permissions are denied, it shows an indefinite snackbar: a retry action when
     * Navigator.isRationaleNotNeeded returns false, or a shortcut to the app settings when it
     * returns true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 12355) {
            if (Navigator.hasPermissions(this)) {
                if (!Navigator.isBluetoothEnabled()) {
                    promptEnableBluetooth();
                } else if (!Navigator.isGpsEnabled(this)) {
                    promptEnableGps();
                } else if (Navigator.hasPermissions(this) && Navigator.isGpsEnabled(this) && Navigator.isBluetoothEnabled()) {

                    if (!ConnectionService.isRunning()) {
                        ConnectionService.start(this);
                    }

                    // restart the service when the SDK is not ready
                    if (!SdkContext.isInitialized()) {
                        // Stopping before starting ensures that a service already running without
                        // an initialized SDK is replaced by a fresh start.
                        ConnectionService.stop();
                        ConnectionService.start(this);
                    }

                    // A route scheduled here can still be cancelled if onResume reaches its
                    // all-prerequisites branch first, because that branch clears mHandler before
                    // its own version check.
                    openNextScreen();
                }
            } else {
                if (!Navigator.isRationaleNotNeeded(this)) {
                    snackbar = Snackbar.make(
                            mLayoutView,
                            R.string.denied_permission,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    requestPermissions();
                                }
                            });
                } else {
                    final Context context = this;

                    snackbar = Snackbar.make(mLayoutView, R.string.go_to_permission_settings, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Navigator.openAppSettings(context);
                                }
                            });

                    // The snackbar text normally wraps to two lines; allowing four keeps the
                    // longer settings hint from being cut off.
                    View view = snackbar.getView();
                    TextView textView = view.findViewById(R.id.snackbar_text);
                    textView.setMaxLines(4);

                }

                snackbar.show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read on every resume instead of once, so openNextScreen sees the stored preference as of
        // the latest return to this screen.
        isFirstStart = ConnectionPreferences.getBoolean(this, "FirstStart", true);

        // Without Bluetooth hardware the flow stops at a non-cancelable alert, and no permission
        // request, prompt or routing follows.
        if (!Navigator.isBluetoothSupported()) {
            showAlertDialog(getString(R.string.bluetooth_unavailable), getString(R.string.bluetooth_unavailable_message), false);
            return;
        }

        // Runtime permissions exist only from Android M. The request is skipped while the denial
        // snackbar is visible, because the system permission dialog itself pauses and resumes this
        // activity, and re-requesting on each resume would reopen it endlessly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Navigator.hasPermissions(this) && (snackbar == null || !snackbar.isShown())) {
                requestPermissions();
            }
        }

        // The Bluetooth and GPS checks are independent, so with both switched off both prompts are
        // shown, one above the other.
        if (Navigator.hasPermissions(this) && !Navigator.isBluetoothEnabled()) {
            promptEnableBluetooth();
        }

        if (Navigator.hasPermissions(this) && !Navigator.isGpsEnabled(this)) {
            promptEnableGps();
        }

        if (Navigator.hasPermissions(this) && Navigator.isGpsEnabled(this) && Navigator.isBluetoothEnabled()) {
            // Routing that the permission callback scheduled gives way to the update check below.
            mHandler.removeCallbacksAndMessages(null);
            if (!ConnectionService.isRunning()) {
                ConnectionService.start(this);
            }

            // restart the service when the SDK is not ready
            if (!SdkContext.isInitialized()) {
                ConnectionService.stop();
                ConnectionService.start(this);
            }

            // Any exception in this block, such as the package lookup failing, still leads to
            // routing, so the splash screen never stalls here.
            try {
                String url = ApiConfig.baseUrl + "v1/version/check";
                VersionUpdate version = new VersionUpdate();
                // The installed versionName and versionCode are read from the package manager and
                // sent to the version check.
                PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0);
                version.setVersionName(info.versionName);
                version.setVersionCode(info.versionCode);
                // Only a 200 response with non-null data and needUpdate true shows the update
                // dialog. A network error, a non-200 code, null data or needUpdate false all go
                // straight to openNextScreen.
                OkHttpUtils.postString().url(url)
                        .content(JSON.toJSONString(new Parameter(version)))
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .build()
                        .execute(new Callback<Result<VersionUpdate>>() {
                            @Override
                            public Result<VersionUpdate> parseNetworkResponse(Response response, int id) throws Exception {
                                return JSON.parseObject(response.body().string(), new TypeReference<Result<VersionUpdate>>() {
                                });
                            }

                            @Override
                            public void onError(Call call, Exception e, int id) {
                                openNextScreen();
                            }

                            @Override
                            public void onResponse(Result<VersionUpdate> res, int id) {
                                if (res.getCode() != 200) {
                                    openNextScreen();
                                    return;
                                }
                                if (res.getData() != null) {
                                    VersionUpdate update = res.getData();
                                    if (update.getNeedUpdate()) {
                                        showUpdateDialog(update);
                                        return;
                                    }
                                }
                                openNextScreen();
                            }
                        });
            } catch (Exception ex) {
                openNextScreen();
            }
        }
    }

}
