/*
 * Static helpers that start the app's screens and check device prerequisites such as Bluetooth,
 * GPS and runtime permissions. Most open* methods build an explicit Intent and attach any extras
 * the target screen reads. When flag is true, they also start the target as the root of a fresh
 * task and finish every activity in the affinity of App's tracked current activity. The permission
 * helpers share one PERMISSIONS array, so granting checks, rationale checks and the list handed
 * out for a request all cover the same six permissions.
 */
package cn.melletor.guard.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import cn.melletor.guard.App;
import cn.melletor.guard.activity.AboutActivity;
import cn.melletor.guard.activity.CarAddActivity;
import cn.melletor.guard.activity.DeviceActivity;
import cn.melletor.guard.activity.GuideActivity;
import cn.melletor.guard.activity.HelpActivity;
import cn.melletor.guard.activity.HomeActivity;
import cn.melletor.guard.activity.LoginActivity;
import cn.melletor.guard.activity.PathDetailActivity;
import cn.melletor.guard.activity.PathListActivity;
import cn.melletor.guard.activity.PathSummaryActivity;
import cn.melletor.guard.activity.PersonActivity;

public class Navigator {

  /**
   * With flag true, NEW_TASK and CLEAR_TASK make Home the only activity in its task, and
   * finishAffinity on App's current activity closes the old stack. That current activity must then
   * be non-null.
   */
  public static void openHome(Context context, boolean flag) {
    Intent intent = new Intent(context, HomeActivity.class);
    if(flag){
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      App.getInstance().getCurrentActivity().finishAffinity();
    }
    context.startActivity(intent);
  }

  /**
   * The boolean extra "isFromHome" tells DeviceActivity where it was opened from.
   */
  public static void openDeviceFromHome(Context context, boolean isFromHome, boolean flag) {
    Intent intent = new Intent(context, DeviceActivity.class);
    intent.putExtra("isFromHome", isFromHome);
    if(flag){
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      App.getInstance().getCurrentActivity().finishAffinity();
    }
    context.startActivity(intent);
  }

  /**
   * Equivalent to openDeviceFromHome with isFromHome set to false.
   */
  public static void openDevice(Context context, boolean flag){
    openDeviceFromHome(context, false, flag);
  }

  public static void openGuide(Context context, boolean flag) {
    Intent intent = new Intent(context, GuideActivity.class);
    if(flag){
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      App.getInstance().getCurrentActivity().finishAffinity();
    }
    context.startActivity(intent);
  }

  public static void openLogin(Context context, boolean flag){
    Intent intent = new Intent(context, LoginActivity.class);
    if(flag){
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      App.getInstance().getCurrentActivity().finishAffinity();
    }
    context.startActivity(intent);
  }

  public static void openPerson(Context context, boolean flag) {
    Intent intent = new Intent(context, PersonActivity.class);
    if(flag){
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      App.getInstance().getCurrentActivity().finishAffinity();
    }
    context.startActivity(intent);
  }

  /**
   * The boolean extra "isFromPerson" is passed to CarAddActivity under that exact key.
   */
  public static void openCarAdd(Context context, boolean isFromPerson, boolean flag) {
    Intent intent = new Intent(context, CarAddActivity.class);
    intent.putExtra("isFromPerson", isFromPerson);
    if(flag){
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      App.getInstance().getCurrentActivity().finishAffinity();
    }
    context.startActivity(intent);
  }

  public static void openPathSummary(Context context, boolean flag) {
    Intent intent = new Intent(context, PathSummaryActivity.class);
    if(flag){
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      App.getInstance().getCurrentActivity().finishAffinity();
    }
    context.startActivity(intent);
  }

  /**
   * The date string is forwarded unchanged as the "date" extra. A null date yields a null extra.
   */
  public static void openPathList(Context context, String date, boolean flag) {
    Intent intent = new Intent(context, PathListActivity.class);
    intent.putExtra("date", date);
    if(flag){
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      App.getInstance().getCurrentActivity().finishAffinity();
    }
    context.startActivity(intent);
  }

  /**
   * The target screen receives the request id under the "requestId" extra key.
   */
  public static void openPathDetail(Context context, String requestId, boolean flag){
    Intent intent = new Intent(context, PathDetailActivity.class);
    intent.putExtra("requestId", requestId);
    if(flag){
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      App.getInstance().getCurrentActivity().finishAffinity();
    }
    context.startActivity(intent);
  }

  /**
   * overridePendingTransition(0, 0) directly after startActivity suppresses the transition
   * animation, which is why this takes an Activity rather than a Context.
   */
  public static void openHelp(Activity activity) {
    activity.startActivity(new Intent(activity, HelpActivity.class));
    activity.overridePendingTransition(0, 0);
  }

  public static void openAbout(Context context){
    context.startActivity(new Intent(context, AboutActivity.class));
  }

  /**
   * getPermissions hands out this same array instance, so a caller that modifies it changes what
   * hasPermissions and isRationaleNotNeeded test.
   */
  private static final String[] PERMISSIONS = {
      Manifest.permission.BLUETOOTH,
      Manifest.permission.BLUETOOTH_ADMIN,
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.READ_EXTERNAL_STORAGE
  };

  public static String[] getPermissions() {
    return PERMISSIONS;
  }

  public static boolean isBluetoothSupported() {
    // getDefaultAdapter returns null on a device without Bluetooth hardware, and that null is the
    // only thing this checks.
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    return adapter != null;
  }

  public static boolean isGpsEnabled(final Context context) {
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    // Only the GPS provider counts, so network-based location being on still gives false.
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  /**
   * Precondition: isBluetoothSupported() must be true, because the adapter is used here without a
   * null check.
   */
  public static boolean isBluetoothEnabled() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    return adapter.isEnabled();
  }

  /**
   * Stops at the first permission not granted; the result is true only when all six are granted.
   */
  public static boolean hasPermissions(Context context) {
    for(String permission : PERMISSIONS) {
      if(ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED){
        return false;
      }
    }
    return true;
  }

  /**
   * Returns false as soon as any permission wants a rationale. It is true when none does, which on
   * Android covers both never-asked and denied-with-don't-ask-again.
   */
  public static boolean isRationaleNotNeeded(Activity activity) {
    for(String permission : PERMISSIONS) {
      if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)){
        return false;
      }
    }
    return true;
  }

  /**
   * Opens the system details page for this app's package. NEW_TASK lets a non-activity context
   * start it, and NO_HISTORY plus EXCLUDE_FROM_RECENTS keep the settings screen off the back stack
   * and out of recents.
   */
  public static void openAppSettings(Context context) {
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.setData(Uri.parse("package:" + context.getPackageName()));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    context.startActivity(intent);
  }
}
