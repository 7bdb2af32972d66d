/*
 * Gathers device identifiers: a random UUID, ANDROID_ID, a hash of the telephony device id,
 * network interface MAC addresses, and system properties. System properties are read by reflection
 * on android.os.SystemProperties. Apart from getName and getSerialNumber, every method is static,
 * and the singleton holds no state.
 */
package com.talnemex.bstb;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.NoSuchPropertyException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class BSTBDevice{

  static private BSTBDevice mInstance;
  private static final String TAG = "Device";
  private static final String EMPTY = "empty";

  /**
   * Each call returns a new random UUID, so the result is not stable across calls.
   */
  static public String generateUUID() {
    return UUID.randomUUID().toString();
  }

  static public String getDeviceId(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  protected static String getImeiHash(Context context) {
    //PERMISSION:READ_PHONE_STATE
    String imeiHash = null;
    TelephonyManager tm = (TelephonyManager) context.getSystemService(
            Context.TELEPHONY_SERVICE);
    if (tm == null) {
      // Returns null when there is no telephony service.
      return imeiHash;
    }
    String imei = tm.getDeviceId();
    if (imei != null)
      imeiHash = String.valueOf(Math.abs(imei.hashCode()));
    return imeiHash;
  }

  /**
   * The context is not used; only one instance is ever created.
   */
  public static synchronized BSTBDevice getInstance(Context context) {
    if (mInstance == null) {
      mInstance = new BSTBDevice();
    }
    return mInstance;
  }

  public static String getMACAddress() {
    String macAddress = getMACAddress("eth0");
    // Tries eth0 first and wlan0 only when eth0 gives an empty string.
    if (macAddress.isEmpty()) {
      macAddress = getMACAddress("wlan0");
    }
    return macAddress;
  }

  public static String getMACAddress(String nicName) {
    try {
      List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface nif : all) {
        // A null name matches the first interface in the list.
        if (nicName != null && !nif.getName().equalsIgnoreCase(nicName)) continue;

        byte[] macBytes = nif.getHardwareAddress();
        if (macBytes == null) {
          // The search stops at the first matching interface, even when it has no hardware
          // address.
          return "";
        }

        StringBuilder mac = new StringBuilder();
        for (byte b : macBytes) {
          // Formatter prints a negative byte as unsigned, so each byte gives two uppercase hex
          // digits. For example, 0x00, 0xAB becomes "00:AB:" before the trailing colon is removed.
          mac.append(String.format("%02X:", b));
        }

        if (mac.length() > 0) {
          mac.deleteCharAt(mac.length() - 1);
        }
        return mac.toString();
      }

    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return "";
  }

  protected static String getOrThrow(Context context, String key) {
    try {
      final ClassLoader classLoader = context.getClassLoader();
      final Class<?> systemProperties = classLoader.loadClass("android.os.SystemProperties");

      //Parameters Types
      @SuppressWarnings("rawtypes")
      final Class[] paramTypes = {String.class};

      final Method get = systemProperties.getMethod("get", paramTypes);

      //Parameters
      final Object[] params = {key};
      // get is static, so the Class object passed as receiver is ignored.
      return (String) get.invoke(systemProperties, params);
    } catch (final ClassNotFoundException e) {
      // Every reflection failure becomes a NoSuchPropertyException, which getProp turns into null.
      throw new NoSuchPropertyException(e.getMessage());
    } catch (final NoSuchMethodException e) {
      throw new NoSuchPropertyException(e.getMessage());
    } catch (final InvocationTargetException e) {
      throw new NoSuchPropertyException(e.getMessage());
    } catch (final IllegalAccessException e) {
      throw new NoSuchPropertyException(e.getMessage());
    }
  }

  public static String getProp(Context context, String key) {
    try {
      return getOrThrow(context, key);
    } catch (final NoSuchPropertyException e) {
      return null;
    }
  }

  public String getName() {
    return "SPB TV";
  }

  public String getSerialNumber() {
    Log.d(TAG, "Get Serial Number of unknown device");
    return Build.SERIAL;
  }

}
