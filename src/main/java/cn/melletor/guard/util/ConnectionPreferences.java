/*
 * Stores app settings in one private SharedPreferences file named
 * "AutomaticConnectionPreferences", reached through the App singleton rather than through the
 * Context arguments callers pass. Writers commit synchronously and return commit's success flag,
 * while readers return the supplied default when a key is absent. Session keeps its token and
 * member id here, and a device's version info is saved under fixed keys.
 */
package cn.melletor.guard.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.melletor.guard.App;

import com.bosch.phyd.sdk.BlePeripheral;
import com.bosch.phyd.sdk.VersionInfo;

public class ConnectionPreferences {

  private static SharedPreferences getPrefs() {
    return App.getInstance().getApplicationContext()
        .getSharedPreferences("AutomaticConnectionPreferences", Context.MODE_PRIVATE);
  }

  public static boolean shouldAutoConnect(BlePeripheral peripheral) {
    final SharedPreferences prefs = getPrefs();
    // Device ids with no stored flag default to true, so a peripheral auto-connects until false is
    // stored under its id-suffixed key.
    return prefs.getBoolean("ShouldAutomaticallyConnectToDevice_" + peripheral.getDeviceId(), true);
  }

  public static boolean saveVersion(VersionInfo versionInfo)
  {
	SharedPreferences.Editor edit = getPrefs().edit();
	edit.putInt("TepSoftwareMajor", versionInfo.getMajorVersion());
	edit.putInt("TepSoftwareMinor", versionInfo.getMinorVersion());
	edit.putInt("TepHardware", versionInfo.getHardware());
    edit.putInt("TepProtocolVersion", versionInfo.getProtocolVersion());    
    
    
    
    // commit writes all four values in one batch and blocks until the write finishes, returning
    // false if it fails.
    return edit.commit();
  }
  
  /**
   * The context parameter is ignored because the prefs come from the App instance, so App must
   * already exist when this runs.
   */
  public static String getString2(Context context, String key, String defValue) {
	    return getPrefs().getString(key, defValue);
	  }
  
  public static boolean removeKey(Context context, String key) {
	  SharedPreferences.Editor edit = getPrefs().edit();
	  edit.remove(key);
	  return edit.commit();
	  }

  public static boolean getBoolean(Context context, String key, boolean defValue) {
    return getPrefs().getBoolean(key, defValue);
  }

  public static boolean putString(Context context, String key, String value) {
    SharedPreferences.Editor edit = getPrefs().edit();
    edit.putString(key, value);
    return edit.commit();
  }

  public static boolean putBoolean(Context context, String key, boolean value) {
    SharedPreferences.Editor edit = getPrefs().edit();
    edit.putBoolean(key, value);
    return edit.commit();
  }
}
