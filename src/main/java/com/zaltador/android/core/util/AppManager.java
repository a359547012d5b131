/*
 * Keeps the running Application instance in a static field when the framework constructs it, so
 * static helpers can reach system services, assets and broadcasts without being handed a Context.
 * Every helper reads that field, so they work only after the application object exists: getContext
 * throws IllegalStateException before then, and the other helpers dereference the field directly.
 * getDeviceUUID builds an identifier once and caches its string form for later calls.
 */
package com.zaltador.android.core.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zaltador.logging.Log;

import java.util.UUID;

public class AppManager extends Application {
  
  protected static final boolean DEBUG = true;
  protected static final String LOGTAG = AppManager.class.getSimpleName();
  
  protected static Context context = null;
  
  private static String DeviceUUID = null;
  
  public AppManager () {
    Log.d(LOGTAG, "*** AppManager constructor.");
    context = this;
    if (context == null) {
      throw new IllegalStateException("context == null");
    }
  }

  public static Context getContext () {
    if (context == null) {
      throw new IllegalStateException("context == null");
    }
    return context;
  }
  
  public static void sendBroadcast (String action) {
    context.sendBroadcast(new Intent(action));
  }
  
  public static AssetManager getAssetManager () {
    return context.getAssets();
  }

  public static String getDevicePhoneNumber () {
    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    String s = tm.getLine1Number();
    return s;
  }

  /**
   * Returns the cached value when there is one. Otherwise it reads three identifiers; the
   * telephony ones need the phone-state permission.
   */
  public static String getDeviceUUID () {
    if (DeviceUUID != null) {
      return DeviceUUID;
    }
    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    // Concatenating with "" turns a null result into the text "null", so hashCode below never
    // meets null.
    String telephonyDeviceId = ""+tm.getDeviceId(); // device id
    String telephonySubscriberId = ""+tm.getSimSerialNumber(); // requires READ_PHONE_STATE permission
    String androidId = ""+Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    Log.d(LOGTAG, "TelephonyManager.deviceId=" + telephonyDeviceId);
    Log.d(LOGTAG, "TelephonyManager.simSerialNumber=" + telephonySubscriberId);
    Log.d(LOGTAG, "androidId=" + androidId);
    // construct a uuid from these strings
    UUID uuid = new UUID((long)androidId.hashCode(),
                         (long)telephonyDeviceId.hashCode() << 32 | telephonySubscriberId.hashCode());
    // The high bits come from the ANDROID_ID hash. The low bits are the device id hash shifted up
    // 32, OR'd with the SIM serial hash.
    DeviceUUID = uuid.toString();
    Log.d(LOGTAG, "DeviceUUID="+DeviceUUID);
    
    return DeviceUUID;
    
  }

}
