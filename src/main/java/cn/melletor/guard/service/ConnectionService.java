/*
 * Runs as a sticky foreground Android service that owns the device SDK's connection lifecycle and
 * receives its discovery, connection, driving, crash, offline-event and firmware-update callbacks.
 * Most callbacks are posted onto mainHandler, where they add entries to the app's log manager,
 * send app-wide broadcasts that activities react to, and upload events to the backend through
 * OkHttpUtils and fastjson. A successful connection uploads the bound device, and the response
 * stores a request id in Session; drive events are uploaded only while that id and a last known
 * location exist, and disconnecting clears the id. Per-device maps of last failed attempt and
 * failure count hold back automatic reconnection, and onCreate must run first to build them,
 * register the listeners and start a 30-second report loop that onDestroy cancels.
 */
package cn.melletor.guard.service;

import lib.toast.util.ToastUtils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.melletor.guard.App;
import cn.melletor.guard.R;
import cn.melletor.guard.activity.LoginActivity;
import cn.melletor.guard.activity.SplashActivity;
import cn.melletor.guard.location.LocationChangeManager;
import cn.melletor.guard.model.log.LogEntry;
import cn.melletor.guard.model.log.LogEntryType;
import cn.melletor.guard.model.net.BindDevice;
import cn.melletor.guard.model.net.DriveEvent;
import cn.melletor.guard.model.net.Parameter;
import cn.melletor.guard.model.net.Result;
import cn.melletor.guard.util.ApiConfig;
import cn.melletor.guard.util.ConnectionPreferences;
import cn.melletor.guard.util.Session;
import cn.melletor.guard.util.StatusFormatter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.bosch.phyd.sdk.Action;
import com.bosch.phyd.sdk.ActionListener;
import com.bosch.phyd.sdk.ActionResult;
import com.bosch.phyd.sdk.AutocalibrationStatus;
import com.bosch.phyd.sdk.BlePeripheral;
import com.bosch.phyd.sdk.ConnectionConfiguration;
import com.bosch.phyd.sdk.ConnectionError;
import com.bosch.phyd.sdk.ConnectionErrorType;
import com.bosch.phyd.sdk.ConnectionListener;
import com.bosch.phyd.sdk.ConnectionReturnCode;
import com.bosch.phyd.sdk.CrashMessage;
import com.bosch.phyd.sdk.DeviceConnection;
import com.bosch.phyd.sdk.DeviceManagerListener;
import com.bosch.phyd.sdk.DrivingEventMessage;
import com.bosch.phyd.sdk.FirmwarePartition;
import com.bosch.phyd.sdk.FirmwareUpdateListener;
import com.bosch.phyd.sdk.FirmwareUpdateSession;
import com.bosch.phyd.sdk.HardwareErrorListener;
import com.bosch.phyd.sdk.IndicatedHardwareError;
import com.bosch.phyd.sdk.MessageListener;
import com.bosch.phyd.sdk.OfflineEventListener;
import com.bosch.phyd.sdk.OfflineEventMessage;
import com.bosch.phyd.sdk.PublishResponseReturnCode;
import com.bosch.phyd.sdk.ResponseListener;
import com.bosch.phyd.sdk.SdkConfiguration;
import com.bosch.phyd.sdk.SdkContext;
import com.bosch.phyd.sdk.SdkResponse;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;

/**
 * Implements the SDK listener interfaces itself, so one instance receives every callback; it
 * registers with the SDK handler in onCreate and attaches itself to each new connection in
 * handleConnection.
 */
public class ConnectionService extends Service implements ActionListener, HardwareErrorListener, ResponseListener, ConnectionListener,
        MessageListener, OfflineEventListener, DeviceManagerListener,
        FirmwareUpdateListener {
    /**
     * Set in onCreate and cleared in stop and onDestroy; a null value is what isRunning reports as
     * "not running" and what getInstance hands back to callers.
     */
    private static ConnectionService instance;
    /**
     * Last whole percent of firmware progress that was logged; onProgress skips logging when the
     * new percent equals it, so each percent is logged once per change.
     */
    private int lastProgress = 0;
    /**
     * Name of the currently connected peripheral, set in handleConnection and cleared in
     * onDisconnected.
     */
    private String connectedDeviceName;
    /**
     * onCrashReceived compares each new crash's timestamp with this entry's, so it starts as a
     * placeholder crash entry to give the first comparison a reference time.
     */
    private LogEntry lastLogEntry = new LogEntry(LogEntryType.CRASH, null);
    /**
     * Handler on the main looper, created in onCreate; SDK callbacks post here before touching
     * toasts, broadcasts, the log manager or fields, and the time-report loop lives here until
     * onDestroy clears all pending posts.
     */
    private Handler mainHandler;
    /**
     * Per device id, when the last automatic connection attempt failed; shouldAutoConnect refuses
     * a retry until the back-off for that device has passed, and clearDeviceState drops the entry
     * on a successful connection.
     */
    private HashMap<String, Date> lastConnectTimes;
    /**
     * Per device id, failed automatic connection attempts since the last success; a missing key
     * means none.
     */
    private HashMap<String, Integer> failureCounts;

    // Back-off delay in seconds before the next automatic connection attempt
    private int retryDelaySeconds(Integer failureCount) {
        // Every branch overwrites this default: no recorded failures gives 1 s, one gives 3 s, two
        // gives 7 s, three gives 11 s, and any other count, including four or more, gives 17 s.
        int delay = 3;
        if (failureCount == null) {
            delay = 1;
        } else if (failureCount == 1) {
            delay = 3;
        } else if (failureCount == 2) {
            delay = 7;
        } else if (failureCount == 3) {
            delay = 11;
        } else {
            delay = 17;
        }
        return delay;
    }

    /**
     * Returns null when the service is not running, so callers must check before use.
     */
    public static ConnectionService getInstance() {
        return instance;
    }

    /**
     * startService creates the service only once; later calls reach onStartCommand on the existing
     * instance without re-running onCreate.
     */
    public static void start(Context c) {
        Log.d(c.getPackageName(), "Starting service");
        c.startService(new Intent(c, ConnectionService.class));
    }

    /**
     * Shared by the manual path (onSuccess, automatic false) and the automatic path
     * (onDeviceConnected, automatic true); all work runs on mainHandler so listener wiring, field
     * updates and broadcasts happen on the main looper.
     */
    private void handleConnection(final DeviceConnection conn, final boolean automatic) {
        mainHandler.post(new Runnable() {
            public void run() {
                // Without these three registrations, driving events, crashes and offline events
                // from this connection would not reach the service.
                conn.addOfflineListener(ConnectionService.this);
                conn.addMessageListener(ConnectionService.this);
                conn.setWatchdogListener(ConnectionService.this);
                // Errors already flagged at connect time are reported straight away; an empty set
                // or one containing NONE counts as no error.
                if (!conn.getIndicatedErrors().isEmpty() && !conn.getIndicatedErrors().contains(IndicatedHardwareError.NONE)) {
                    ConnectionService.this.onHardwareErrors(conn, conn.getIndicatedErrors());
                }
                // Resets the device's failure count and last failed attempt, so back-off after a
                // later failure starts again at the first step.
                clearDeviceState(conn.getPeripheral().getDeviceId());
                ConnectionPreferences.saveVersion(conn.getFirmwareVersion());
                connectedDeviceName = conn.getPeripheral().getDeviceName();
                LogEntry log = StatusFormatter.describeConnection(ConnectionService.this, conn);
                LocationChangeManager.getInstance().startLocating();
                App.getInstance().getLogManager().addEntry(log);
                // A notification appears only for an automatic connection while the app is in the
                // background; with the app active, dialogs are hidden and a connect broadcast is
                // sent instead, and a manual connection in the background gets neither.
                if (!App.getInstance().isAppActive() && automatic) {
                    showNotification(connectedDeviceName);
                }
                if (App.getInstance().isAppActive()) {
                    sendHideDialogsBroadcast();
                    sendConnectBroadcast();
                }
                // The response to this upload supplies the session request id that
                // uploadDriveEvent requires.
                uploadBindDevice(conn.getPeripheral());
            }
        });
    }

    /**
     * Does nothing while the login screen is the current activity; otherwise the base activity's
     * receiver shows a dialog built from the two extras, with null title or message passed through
     * unchanged.
     */
    private void showDialogBroadcast(String title, String message) {
        if (App.getInstance().getCurrentActivity() instanceof LoginActivity) return;
        Intent broadcastIntent = new Intent("IntentFilterForDialogsInBaseActivity");
        broadcastIntent.putExtra("EXTRA_BROADCAST_DIALOG_TITLE", title);
        broadcastIntent.putExtra("EXTRA_BROADCAST_DIALOG_MESSAGE", message);
        getApplicationContext().sendBroadcast(broadcastIntent);
    }

    /**
     * Registered on the application context because onDestroy unregisters it from that same
     * context; a mismatched context would fail to unregister.
     */
    private void registerBluetoothReceiver(Context context) {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.getApplicationContext().registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * For the NORMAL and UNKNOWN return codes the message shows the error type instead of the
     * return-code name.
     */
    private void showConnectionError(ConnectionError err) {
        String txt;
        if (err.getReturnCode() == ConnectionReturnCode.NORMAL || err.getReturnCode() == ConnectionReturnCode.UNKNOWN) {
            txt = " " + err.getErrorType().name();
        } else {
            txt = err.getReturnCode().name();
        }
        // Hides any open spinner or dialog, such as the connecting dialog from connect or
        // shouldAutoConnect, before the error toast appears.
        sendHideDialogsBroadcast();
        Toast.makeText(getApplicationContext(), getString(R.string.connection_error) + " " + txt, Toast.LENGTH_LONG).show();
    }

    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Clears instance straight away so isRunning turns false without waiting for onDestroy, which
     * clears it again.
     */
    public static void stop() {
        if (!isRunning()) return;
        instance.stopSelf();
        instance = null;
    }

    /**
     * Stops the service when Bluetooth is switched off; every other adapter state, including
     * turning on, is ignored here.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The ERROR default keeps an intent without a state extra from matching STATE_OFF.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_OFF) {
                Log.i("ConnectionService", "Bluetooth state change off");
                stopSelf();
            }
        }
    };

    /**
     * Sends nothing unless a bind upload has stored a request id and a last location is known.
     * Type is "NORMAL" from the time-report loop, "CRASH" from onCrashReceived, or a driving event
     * type name from onEventReceived.
     */
    private void uploadDriveEvent(String type) {
        if(TextUtils.isEmpty(Session.getInstance().getRequestId())) return;
        if(LocationChangeManager.getInstance().getLastLatLng()==null) return;
        String url = ApiConfig.baseUrl + "v1/driver/upload";
        DriveEvent driveEvent = new DriveEvent();
        driveEvent.setType(type);
        // The DriveEvent is wrapped in a Parameter, serialized to JSON by fastjson and posted
        // asynchronously; the callback parses the reply and hands it to handleDriveEventResult.
        OkHttpUtils.postString().url(url).content(JSON.toJSONString(new Parameter(driveEvent)))
                .mediaType(MediaType.parse("application/json; charset=utf-8")).build()
                .execute(new Callback<Result<Void>>() {
                    @Override
                    public Result<Void> parseNetworkResponse(Response response, int id) throws IOException {
                        return parseDriveEventResponse(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {

                    }

                    @Override
                    public void onResponse(Result<Void> response, int id) {
                        handleDriveEventResult(response, id);
                    }
                });
    }

    /**
     * Reads the body once as a string and parses it through a TypeReference, which keeps the
     * generic Result<Void> type that a plain class argument would lose to erasure.
     */
    private Result<Void> parseDriveEventResponse(Response response, int id) throws IOException {
        return JSON.parseObject(response.body().string(), new TypeReference<Result<Void>>(){});
    }

    private void handleDriveEventResult(Result<Void> result, int id) {
        if(result.getCode() == 200) {

        } else {

        }
    }

    /**
     * Posts the device name as broadcast and the device id as mac; a network failure shows the
     * exception text in an error toast, and a reply goes to handleBindDeviceResult.
     */
    private void uploadBindDevice(BlePeripheral peripheral) {
        String url = ApiConfig.baseUrl + "v1/itinerary/create";
        BindDevice bindDevice = new BindDevice();
        bindDevice.setBroadcast(peripheral.getDeviceName());
        bindDevice.setMac(peripheral.getDeviceId());
        OkHttpUtils.postString().url(url).content(JSON.toJSONString(new Parameter(bindDevice)))
                .mediaType(MediaType.parse("application/json; charset=utf-8")).build()
                .execute(new Callback<Result<BindDevice>>() {
                    @Override
                    public Result<BindDevice> parseNetworkResponse(Response response, int id) throws IOException {
                        return parseBindDeviceResponse(response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        ToastUtils.makeErrorText(ConnectionService.this, e.toString()).show();
                    }

                    @Override
                    public void onResponse(Result<BindDevice> response, int id) {
                        handleBindDeviceResult(response, id);
                    }
                });
    }

    /**
     * Same TypeReference parsing as the drive-event reply, here typed to Result<BindDevice> so
     * getData returns a BindDevice.
     */
    private Result<BindDevice> parseBindDeviceResponse(Response response, int id) throws IOException {
        return JSON.parseObject(response.body().string(), new TypeReference<Result<BindDevice>>(){});
    }

    /**
     * Code 200 stores the returned request id in Session, which enables drive-event uploads; any
     * other code shows the server's message in an error toast.
     */
    private void handleBindDeviceResult(Result<BindDevice> result, int id) {
        if(result.getCode() == 200) {
            //success
            BindDevice device = result.getData();
            Session.getInstance().setRequestId(device.getRequestId());
        } else {
            ToastUtils.makeErrorText(this, result.getMessage()).show();
        }
    }

    /**
     * Tapping opens SplashActivity; the id 9876 is cancelled and re-posted, so each automatic
     * connection replaces the previous notice instead of stacking, and it is separate from
     * foreground notification 1337.
     */
    private void showNotification(String connectedDeviceName) {
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Same intent and request code as in buildNotification, so Android hands back the same
        // PendingIntent for both notifications.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // On API 26 and later a notification is only shown if its channel exists; this id matches
        // the channel created in onCreate through startForegroundNotification.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "com.bosch.phyd.demo.ConnectionService1");
        Notification notification = builder.setSmallIcon(R.drawable.ic_notification_automatically_connected)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Device " + connectedDeviceName + " " + getString(R.string.notification_connected_to))
                .setContentIntent(pendingIntent).build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            int NOTIFICATION_ID = 9876;
            notificationManager.cancel(NOTIFICATION_ID);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }

    }

    // Reschedules itself every 30 seconds
    private void scheduleTimeReport() {
        // Reschedules itself before doing its work, so the 30-second cycle continues even if the
        // upload or broadcast throws. It is started once in onCreate and removed from mainHandler
        // in onDestroy.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scheduleTimeReport();
                // A periodic "NORMAL" drive event, sent only while the bind request id and a
                // location are available.
                uploadDriveEvent("NORMAL");
                // Sent on every 30-second tick, whether or not the upload above went out.
                sendConnectionTimeBroadcast();
            }
        }, 30 * 1000);
    }

    /**
     * Carries only the device id, so receivers must find the peripheral by that id.
     */
    private void sendDeviceDiscoveredBroadcast(BlePeripheral discovered) {
        Intent broadcastIntent = new Intent("IntentFilterForDeviceDiscovered");
        broadcastIntent.putExtra("EXTRA_BROADCAST_DISCOVERED_DEVICE", discovered.getDeviceId());
        Log.i("ConnectionService", "Sending broadcast device discovered: " + discovered.getDeviceName());
        getApplicationContext().sendBroadcast(broadcastIntent);
    }

    /**
     * Channels exist only from API 26; on older versions nothing is created and the builder's
     * channel id has no effect. Creating a channel whose id already exists does not add a second
     * one.
     */
    private void createNotificationChannel(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    channelId, "ConnectionServiceChannel", NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(mChannel);
            }
        }
    }

    /**
     * Puts the service in the foreground under id 1337; the channel is created first so the
     * notification is valid on API 26 and later. Called from onCreate and undone by stopForeground
     * in onDestroy.
     */
    private void startForegroundNotification() {
        String channelId = "com.bosch.phyd.demo.ConnectionService1";
        createNotificationChannel(channelId);
        startForeground(1337, buildNotification());
    }

    private void sendDeviceRemovedBroadcast(BlePeripheral removed) {
        Intent broadcastIntent = new Intent("IntentFilterForDeviceRemoved");
        broadcastIntent.putExtra("EXTRA_BROADCAST_REMOVED_DEVICE", removed.getDeviceId());
        Log.i("ConnectionService", "Sending broadcast device removed: " + removed.getDeviceName());
        getApplicationContext().sendBroadcast(broadcastIntent);
    }

    /**
     * Builds the persistent foreground notification; it shares the channel and content intent with
     * the automatic-connection notice but uses a fixed title.
     */
    private Notification buildNotification() {
        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "com.bosch.phyd.demo.ConnectionService1");
        return builder.setSmallIcon(R.drawable.ic_car)
                .setContentTitle("guard is running")
                .setContentIntent(pendingIntent).build();
    }

    /**
     * Tells the base activity to close every dialog, including the connecting spinner.
     */
    private void sendHideDialogsBroadcast() {
        Intent stopSpinningIntent = new Intent("IntentFilterForDialogsInBaseActivityToHideAllDialogs");
        getApplicationContext().sendBroadcast(stopSpinningIntent);
    }

    private void sendConnectBroadcast() {
        sendBroadcast(new Intent("IntentFilterForConnectionConnect"));
    }

    /**
     * Clears the session request id first, so drive-event uploads stop as soon as the device
     * disconnects or the service is destroyed.
     */
    private void sendDisconnectBroadcast() {
        Session.getInstance().setRequestId(null);
        sendBroadcast(new Intent("IntentFilterForConnectionDisconnect"));
    }

    private void sendConnectionTimeBroadcast() {
        sendBroadcast(new Intent("IntentFilterForConnectionTime"));
    }

    /**
     * Handles results of offline-storage and beacon-value changes; results without a case are
     * ignored, and the hide broadcast at the end is sent for every action and result, so TIMEOUT
     * sends it twice.
     */
    @Override
    public void onActionResult(Action action, ActionResult actionResult) {
        if (action == Action.OFFLINE_EVENT_STORAGE_CHANGE) {
            switch (actionResult) {
                case SUCCESS:
                    // Reads the setting from the current connection after the change succeeded, so
                    // the log shows the state the device now reports.
                    Boolean status = SdkContext.getInstance().getHandler().getCurrentConnection().isOfflineStorageEnabled();
                    String statusString = status ? "enabled" : "disabled";
                    Log.i("TAG", "Offline event storage: " + statusString);
                    LogEntry offlineLog = new LogEntry(LogEntryType.OFFLINE_EVENT_CHANGE, "Offline events: " + statusString);
                    App.getInstance().getLogManager().addEntry(offlineLog);
                    break;
                case TIMEOUT:
                    Toast.makeText(getApplicationContext(), "Changing Offline events has taken too long. Canceling action.", Toast.LENGTH_LONG).show();
                    sendHideDialogsBroadcast();
                    break;
                case INVALID_MODE:
                    Toast.makeText(getApplicationContext(), "Changing Offline event functionality is not supported in this mode", Toast.LENGTH_LONG).show();
                    break;
                case UNKNOWN_ERROR:
                    Toast.makeText(getApplicationContext(), "Unknown Error has occurred while changing Offline event functionality", Toast.LENGTH_LONG).show();
                    break;
            }
        } else if (action == Action.BEACON_VALUES_CHANGE) {
            switch (actionResult) {
                case TIMEOUT:
                    Toast.makeText(getApplicationContext(), "Changing Beacon values has taken too long. Canceling action.", Toast.LENGTH_LONG).show();
                    sendHideDialogsBroadcast();
                    break;
                case INVALID_MODE:
                    Toast.makeText(getApplicationContext(), "Changing Beacon values functionality is not supported in this mode", Toast.LENGTH_LONG).show();
                    break;
                case UNKNOWN_ERROR:
                    Toast.makeText(getApplicationContext(), "Unknown Error has occurred while changing Beacon values functionality", Toast.LENGTH_LONG).show();
                    break;
            }
        }
        sendHideDialogsBroadcast();
    }

    @Override
    public void onAutocalibrationStatus(final AutocalibrationStatus status) {
        mainHandler.post(new Runnable() {
            public void run() {
                LogEntry calibrationEntry = new LogEntry(LogEntryType.AUTO_CALIBRATION_STATUS_CHANGE,
                        StatusFormatter.getAutocalibrationText(getApplicationContext(), status));
                App.getInstance().getLogManager().addEntry(calibrationEntry);
            }
        });
    }

    @Override
    public void onInconsistentState(SdkResponse sdkResponse) {
        mainHandler.post(new Runnable() {
            public void run() {
                LogEntry log = new LogEntry(LogEntryType.INCONSISTENT_STATE, "SDK reached an unrecoverable error");
                App.getInstance().getLogManager().addEntry(log);
            }
        });
    }

    @Override
    public void onDataReceived(final OfflineEventMessage message) {
        mainHandler.post(new Runnable() {
            public void run() {
                LogEntry log = new LogEntry(LogEntryType.OFFLINE_EVENT, StatusFormatter.describeRecord(ConnectionService.this, message));
                App.getInstance().getLogManager().addEntry(log);
            }
        });
    }

    @Override
    public void onSuccess(DeviceConnection connection) {
        Log.i("ConnectionService", "Connection established");
        handleConnection(connection, false);
    }

    @Override
    public void onHardwareErrors(DeviceConnection conn, EnumSet<IndicatedHardwareError> errors) {
        if (!conn.getIndicatedErrors().isEmpty() && !conn.getIndicatedErrors().contains(IndicatedHardwareError.NONE)) {
            final StringBuilder builder = new StringBuilder();
            // The four known errors are checked in a fixed order; flags outside these four add
            // nothing to the text.
            if (errors.contains(IndicatedHardwareError.ERROR_IN_ACCELERATION_MODULE)) {
                builder.append("Acceleration*");
            }
            if (errors.contains(IndicatedHardwareError.ERROR_IN_BLUETOOTH)) {
                builder.append("Bluetooth*");
            }
            if (errors.contains(IndicatedHardwareError.ERROR_IN_EEPROM)) {
                builder.append("EeProm*");
            }
            if (errors.contains(IndicatedHardwareError.ERROR_IN_G_SENSOR)) {
                builder.append("G-sensor*");
            }

            // Each name ends in '*', which becomes " & ", and the trailing separator is trimmed:
            // Bluetooth plus G-sensor gives "Bluetooth*G-sensor*", then "Bluetooth & G-sensor & ",
            // then "Bluetooth & G-sensor". If none of the four is set the text is empty.
            String indicatedErrors = builder.toString().replace("*", " & ");
            if (indicatedErrors.endsWith(" & ")) {
                indicatedErrors = indicatedErrors.substring(0, indicatedErrors.length() - 3);
            }
            // Final copy so the anonymous Runnable can capture it.
            final String errorText = indicatedErrors;
            mainHandler.post(new Runnable() {
                public void run() {
                    LogEntry hardwareErrorEntry = new LogEntry(LogEntryType.HARDWARE_ERROR, "TEP indicated hardware error: " + errorText);
                    App.getInstance().getLogManager().addEntry(hardwareErrorEntry);
                }
            });
        }
    }

    @Override
    public void onConnectionFailed(final ConnectionError err) {
        Log.i("ConnectionService", "Connection failed: " + err.getErrorType());
        mainHandler.post(new Runnable() {
            public void run() {
                showConnectionError(err);
            }
        });
    }

    @Override
    public void onCrashReceived(final CrashMessage message) {
        mainHandler.post(new Runnable() {
            public void run() {
                LogEntry log = new LogEntry(LogEntryType.CRASH, StatusFormatter.describeEventMessage(message));
                log.setCrashSeverity(message.getSeverity());
                if (log.getTimestamp().getTime() - lastLogEntry.getTimestamp().getTime() > 2 * 1000) {
                    lastLogEntry = log;
                    App.getInstance().getLogManager().addEntry(lastLogEntry);
                    uploadDriveEvent(LogEntryType.CRASH.name());
                }
            }
        });
    }

    @Override
    public void onDeviceFound(BlePeripheral device) {
        Log.i("ConnectionService", "Device discovered: " + device.getDeviceName());
        sendDeviceDiscoveredBroadcast(device);
    }

    /**
     * Entry point for a manual connection: shows the connecting dialog, then asks the SDK handler
     * to connect, and the outcome arrives through onSuccess or onConnectionFailed. A
     * RuntimeException thrown right away is shown as a toast and the dialog is hidden.
     */
    public void connect(BlePeripheral device, ConnectionConfiguration config) {
        Log.d("ConnectionService", "Calling connect with config: Cust.Id: " + config.getCustomerId() + ", Connection Mode: " + config.getConnectionMode());
        showDialogBroadcast(null, getString(R.string.connecting));
        try {
            SdkContext.getInstance().getHandler().connect(device, config, this);
        } catch (RuntimeException e) {
            Log.i("ConnectionService", "Exception during connection: " + e.toString());
            String message = e.getMessage();
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            sendHideDialogsBroadcast();
        }
    }

    @Override
    public void onDeviceConnectionError(final BlePeripheral device, final ConnectionError err) {
        Integer failureCount = failureCounts.get(device.getDeviceId());
        if (failureCount == null) {
            failureCount = 1;
        } else {
            failureCount = failureCount + 1;
        }
        failureCounts.put(device.getDeviceId(), failureCount);
        Log.i("ConnectionService", "Device automatically failed to connected: " + device.getDeviceName() + ": " + device.getDeviceId());
        recordConnectTime(device.getDeviceId());
        if (err.getErrorType() != ConnectionErrorType.BEACON_VALUES_ERROR) {
            retryDelaySeconds(failureCounts.get(device.getDeviceId()));
        }
        // Closes the connecting dialog that shouldAutoConnect opened before this attempt.
        sendHideDialogsBroadcast();
    }

    @Override
    public void onEventReceived(final DrivingEventMessage message) {
        mainHandler.post(new Runnable() {
            public void run() {
                LogEntry driveEvent = new LogEntry(LogEntryType.DRIVING_EVENT,
                        StatusFormatter.describeType(getApplicationContext(), message));
                driveEvent.setDrivingEventType(message.getEventType());
                App.getInstance().getLogManager().addEntry(driveEvent);
                uploadDriveEvent(message.getEventType().name());
            }
        });
    }

    @Override
    public void onSuccessfullyFinishedUpdate(FirmwareUpdateSession session) {
        Log.i("ConnectionService", "onSuccessfullyFinishedUpdate");
        String text = getString(R.string.firmware_update_log_entry_success);
        LogEntry log = new LogEntry(LogEntryType.FIRMWARE_UPDATE, text);
        App.getInstance().getLogManager().addEntry(log);
        sendHideDialogsBroadcast();
        showDialogBroadcast(getString(R.string.firmware_update_success), null);
    }

    @Override
    public void onProgress(FirmwareUpdateSession session, double progress, FirmwarePartition partition) {
        int intProgress = (int) (progress * 100);
        showDialogBroadcast(null, "Installing firmware update");
        if (lastProgress == intProgress) {
            return;
        }
        lastProgress = intProgress;
        Log.i("ConnectionService", "onUpdateProgress: partition: " + partition.getValue() + ", progress: " + progress);
        String value = getString(R.string.firmware_update_log_entry_info) + " " + lastProgress + "% ";
        LogEntry updateProgress = new LogEntry(LogEntryType.FIRMWARE_UPDATE, value);
        App.getInstance().getLogManager().addEntry(updateProgress);
    }

    @Override
    public void onInstalledUpdateOnPartition(FirmwareUpdateSession session, FirmwarePartition partition) {
        Log.i("ConnectionService", "onInstalledUpdateOnPartition: partition: " + partition.getValue());
        String text = getString(R.string.firmware_partition_success) + " " + partition.getValue();
        LogEntry updateProgress = new LogEntry(LogEntryType.FIRMWARE_UPDATE, text);
        App.getInstance().getLogManager().addEntry(updateProgress);
    }

    @Override
    public void onFailedToInstallUpdateOnPartition(FirmwareUpdateSession session, FirmwarePartition partition, PublishResponseReturnCode returnCode) {
        if (partition == null) {
            Log.i("ConnectionService", "Called Firmwareupdate during connection clean-up");
            sendHideDialogsBroadcast();
            Toast.makeText(getApplicationContext(), "Cannot start an update, while disconnecting from the device. Please try again later.", Toast.LENGTH_LONG).show();
            return;
        }
        Log.i("ConnectionService", "onFailedToInstallUpdateOnPartition: partition: " + partition.getValue() + ", error: " + returnCode.getReturnCodeAsInt());
        String errorText = getString(R.string.failed_firmware_installation) + " " + partition.getValue() + " " + getString(R.string.firmware_error) + " " + returnCode.name();
        LogEntry updateErrorLog = new LogEntry(LogEntryType.FIRMWARE_UPDATE, errorText);
        App.getInstance().getLogManager().addEntry(updateErrorLog);
        sendHideDialogsBroadcast();
        showDialogBroadcast(getString(R.string.firmware_installation_error_title) + " " + partition.getValue(),
                getString(R.string.firmware_installation_error_message) + " " + returnCode.name());
    }

    /**
     * Overwrites any earlier time for the address; shouldAutoConnect measures the back-off from
     * this moment.
     */
    public void recordConnectTime(String address) {
        lastConnectTimes.put(address, new Date());
    }

    @Override
    public void onData(byte[] bytes) {
        mainHandler.post(new Runnable() {
            public void run() {
                LogEntry offlineCorruption = new LogEntry(LogEntryType.OFFLINE_EVENT_CORRUPTED, "Received a corrupted offline event");
                App.getInstance().getLogManager().addEntry(offlineCorruption);
            }
        });
    }

    @Override
    public void onDeviceConnected(DeviceConnection conn) {
        Log.i("ConnectionService", "Device automatically connected: " + conn.getPeripheral().getDeviceName() + ": " + conn.getPeripheral().getDeviceId());
        Log.i("ConnectionService", "onDeviceAutomaticallyConnected connection State " + conn.getConnectionState());
        boolean connected = SdkContext.getInstance().getHandler().getCurrentConnection() != null;
        Log.i("ConnectionService", "onDeviceAutomaticallyConnected - DeviceManger id: " + SdkContext.getInstance().getHandler());
        Log.i("ConnectionService", "DeviceManager connection exists: " + connected);
        Log.i("ConnectionService", conn.getFirmwareVersion().toString());
        handleConnection(conn, true);
    }

    @Override
    public void onDeviceRemoved(BlePeripheral device) {
        Log.i("ConnectionService", "Device removed: " + device.getDeviceName());
        sendDeviceRemovedBroadcast(device);
    }

    @Override
    public void onWillStartInstallationOnPartition(FirmwareUpdateSession session, FirmwarePartition partition) {
        Log.i("ConnectionService", "onWillStartInstallationOnPartition: partition: " + partition.getValue());
        String text = getString(R.string.firmware_update_partition_start) + " " + partition.getValue();
        LogEntry partitionLog = new LogEntry(LogEntryType.FIRMWARE_UPDATE, text);
        App.getInstance().getLogManager().addEntry(partitionLog);
        showDialogBroadcast(null, "Installing firmware update");
    }

    /**
     * Drops both back-off records for the address, so the next automatic attempt has no wait and a
     * fresh failure count.
     */
    public void clearDeviceState(String address) {
        if (lastConnectTimes.containsKey(address)) {
            lastConnectTimes.remove(address);
        }
        if (failureCounts.containsKey(address)) {
            failureCounts.remove(address);
        }
    }

    @Override
    public boolean shouldAutoConnect(BlePeripheral device) {
        boolean shouldAutoConnect = ConnectionPreferences.shouldAutoConnect(device);
        Log.i("ConnectionService", "onDeviceShouldBeAutomaticallyConnected: " + device.getDeviceId());
        if (shouldAutoConnect) {
            // The device id must match the car's mac exactly; with no member or no car, the answer
            // is false.
            if (Session.getInstance().getMember() != null && Session.getInstance().getMember().getCar() != null && Session.getInstance().getMember().getCar().getMac().equals(device.getDeviceId())) {
                if (lastConnectTimes.containsKey(device.getDeviceId())) {
                    long lastConnectTime = lastConnectTimes.get(device.getDeviceId()).getTime();
                    long now = new Date().getTime();
                    Integer failureCount = failureCounts.get(device.getDeviceId());
                    int delaySeconds = retryDelaySeconds(failureCount);
                    if (now - lastConnectTime < delaySeconds * 1000) {
                        return false;
                    }
                }
                // Only one connection is allowed at a time; the connecting dialog is shown only
                // when the attempt is accepted.
                boolean result = SdkContext.getInstance().getHandler().getCurrentConnection() == null;
                if (result) {
                    showDialogBroadcast(null, getString(R.string.connecting));
                }
                return result;
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public void onDisconnected() {
        mainHandler.post(new Runnable() {
            public void run() {
                LogEntry disconnected = new LogEntry(LogEntryType.DISCONNECTED, null);
                App.getInstance().getLogManager().addEntry(disconnected);
                LocationChangeManager.getInstance().stopLocating();
                connectedDeviceName = null;
                sendDisconnectBroadcast();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("ConnectionService", "onCreate() called");
        lastConnectTimes = new HashMap<String, Date>();
        failureCounts = new HashMap<String, Integer>();
        instance = this;
        mainHandler = new Handler(getMainLooper());
        // The SDK is initialized once per process, so a re-created service reuses the existing
        // context.
        if (!SdkContext.isInitialized()) {
            SdkContext.initialize(new SdkConfiguration(getApplicationContext(), true));
        }
        // Registers this service with the SDK handler through both setListener and addListener.
        SdkContext.getInstance().getHandler().setListener(this);
        SdkContext.getInstance().getHandler().addListener(this);
        // handleConnection and onDisconnected use LocationChangeManager.getInstance, so it must be
        // created here first.
        if (!LocationChangeManager.isCreated()) {
            LocationChangeManager.create(getApplicationContext());
        }
        registerBluetoothReceiver(getApplicationContext());
        startForegroundNotification();

        if (App.getInstance().isAppActive()) {
            App.getInstance().getLogManager().getEntries().isEmpty();
        }
        // Starts the single 30-second loop; its first tick comes 30 s after creation.
        scheduleTimeReport();
    }

    @Override
    public void onDestroy() {
        Log.d("ConnectionService", "onDestroy() called");
        stopForeground(true);
        instance = null;
        // A null token removes every pending runnable: the report loop and any callback work
        // queued but not yet run.
        mainHandler.removeCallbacksAndMessages(null);
        getApplicationContext().unregisterReceiver(bluetoothReceiver);
        sendDisconnectBroadcast();
        LocationChangeManager.getInstance().stopLocating();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d("ConnectionService", "onStartCommand() called");
        return START_STICKY;
    }
}
