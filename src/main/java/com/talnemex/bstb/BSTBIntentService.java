/*
 * Binds to an external service that answers the START action and exchanges Messenger messages with
 * it. On connection the client registers mMessenger, and the service's replies reach
 * IncomingHandler. Update messages carry URL-encoded measurement text, which processMedmData
 * parses, and each value goes to native code through onData with mHandler. Device-list and login
 * replies are only logged. unbindService unregisters the client and then unbinds.
 */
package com.talnemex.bstb;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BSTBIntentService {
  /**
   * Action and bundle keys that the remote service uses; they must match that service exactly.
   */
  private static final String NOTIFY_INTENT =  "com.medm.master.connect.NOTIFY";
  private static final String NOTIFY_BUNDLE = "com.medm.master.connect.NOTIFY.BUNDLE";
  private static final String KEY_NOTIFY_TYPE = "com.medm.master.connect.NOTIFY.TYPE";
  private static final String KEY_NOTIFY_MESSAGE = "com.medm.master.connect.NOTIFY.MESSAGE";
  private static final String KEY_NOTIFY_DATA = "com.medm.master.connect.NOTIFY.DATA";
  private static final String KEY_DEVICES_COUNT = "com.medm.master.connect.message.DEVICES.COUNT";
  private static final String KEY_DEVICES_PREFIX = "com.medm.master.connect.message.DEVICE.";
  private static final String KEY_LOGIN_RESULT = "com.medm.master.connect.LOGIN.RESULT";
  private static final String KEY_LOGIN_EMAIL = "com.medm.master.connect.LOGIN.EMAIL";
  private static final String KEY_LOGIN_PASSWORD = "com.medm.master.connect.LOGIN.PASSWORD";
  private static final String TAG = "BSTBIntentService";
  private static final String BIND_ACTION = "com.medm.master.connect.action.START";

  /**
   * Message codes in msg.what, shared with the remote service. Codes 1, 2 go out; 3 to 6 are
   * handled on reply. Code 7 is sent by nothing shown here.
   */
  static final int MSG_REGISTER_CLIENT = 1;
  static final int MSG_UNREGISTER_CLIENT = 2;
  static final int MSG_SEND_UPDATE = 3;
  static final int MSG_SEND_DEVICE_LIST = 4;
  static final int MSG_SEND_LOGIN = 5;
  static final int MSG_CHECK_LOGIN = 6;
  static final int MSG_LOGOUT = 7;

  //medm devices ids
  private static final String TEMPERATURE_ID = "4";
  private static final String WEIGHT_ID = "115";
  private static final String PRESSURE_ID = "194";

  /**
   * The volatile field and synchronized getInstance make sure exactly one instance is ever built.
   */
  private static volatile BSTBIntentService mInstance;

  public long mAnalyticsDispatcher = 0;
  /**
   * Native handle passed with every onData call.
   */
  public long mHandler = 0;

  /**
   * Null until the connection is made, and set back to null on disconnect.
   */
  Messenger mService = null;
  /**
   * IncomingHandler is built with no Looper argument, so it uses the Looper of the thread that
   * first builds the singleton. bindService builds it on the UI thread when nothing did earlier.
   */
  final Messenger mMessenger = new Messenger(new IncomingHandler());

  private ServiceConnection mConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      Log.d(TAG, "onServiceConnected");
      mService = new Messenger(binder);
      // Registration hands the service mMessenger through replyTo, so its replies can reach
      // IncomingHandler.
      Log.d(TAG, sendMessage(null, MSG_REGISTER_CLIENT) ?
              "Connected to service" : "Could not connect to service");

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      Log.d(TAG, "onServiceDisconnected");
      mService = null;
    }
  };

  /**
   * The work is posted to the UI thread. Without a service that resolves, nothing is bound and a
   * message is logged.
   */
  public static void bindService(final Activity activity, String activityClassName) {
    activity.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            Intent i = new Intent(BIND_ACTION);
            // SDK 21 and later bind only explicit intents: name the service that answers BIND_ACTION.
            ResolveInfo service = activity.getPackageManager().resolveService(i, 0);
            if (service == null) {
              Log.d(TAG, "bindService " + BIND_ACTION + ": no service answers");
              return;
            }
            i.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
            // The bind result only reports whether binding started; onServiceConnected runs later.
            Log.d(TAG, "bindService " + BIND_ACTION + " result " +
                            activity.bindService(i, getInstance().mConnection,
                                    Context.BIND_AUTO_CREATE));
          }
        }
    );
  }

  public static synchronized BSTBIntentService getInstance() {
    if (mInstance == null) {
      mInstance = new BSTBIntentService();
    }
    return mInstance;
  }

  private final native void onData(long handler, String key, String value);

  /**
   * Only KEY_NOTIFY_DATA is parsed; the message text is logged and nothing more. Null or empty
   * data is skipped.
   */
  private void processBundle(Bundle extras) {
    String type = extras.getString(KEY_NOTIFY_MESSAGE);
    String data = extras.getString(KEY_NOTIFY_DATA);
    Log.d(TAG, type + ", data: " + data);

    if (data != null && !data.isEmpty()) {
      processMedmData(data);
    }
  }

  private void processDevicesBundle(Bundle extras) {
    // Device bundles sit under the prefix plus the indexes 0 to count minus 1; a missing count
    // reads as 0. The details are only logged.
    int devCount = extras.getInt(KEY_DEVICES_COUNT);
    Log.d(TAG, "Number of devices: " + devCount);
    for (int i = 0; i < devCount; i++) {
      String key = KEY_DEVICES_PREFIX + i;
      Bundle dev = extras.getBundle(key);
      StringBuffer sb = new StringBuffer();
      sb.append("Device: ");
      for (String each : dev.keySet()) {
        sb.append(each).append(": ").append(dev.getString(each)).append(";");
      }
      Log.d(TAG, sb.toString());
    }
  }

  /**
   * Parses query-style text. Key brackets must be encoded with lowercase %5b/%5d for the patterns
   * to match. For example,
   * "measurement%5bsensor%5d%5bdevice_db_id%5d=194&measurement%5bsystolic%5d=120&measurement%5bdiastolic%5d=80&measurement%5bpulse%5d=70"
   * sends Pulse 70, Systolic 120 and Diastolic 80.
   */
  private void processMedmData(String data) {

    Log.d(TAG, "Input data: "+data);

    // Like the measurement fields below, a value stops at '&' or '$' (or the end of the line).
    Pattern blood_oxygen_stats = Pattern.compile("SpO2=([^&$\\n]*)");
    Matcher m = blood_oxygen_stats.matcher(data);
    // Every occurrence is sent, so repeated keys produce several onData calls.
    while (m.find()){
      String spo2 = m.group(1);
      Log.d(TAG, "SpO2: " + spo2);
      onData(mHandler, "SpO2", spo2);
    }

    // SpO2= cannot match inside SpO2_hr= because the underscore comes before the equals sign.
    Pattern pulse_per_min = Pattern.compile("SpO2_hr=([^&$\\n]*)");
    m = pulse_per_min.matcher(data);
    while (m.find()){
      String spo2_hr = m.group(1);
      Log.d(TAG, "SpO2_hr: " + spo2_hr);
      onData(mHandler, "SpO2_hr", spo2_hr);
    }

    Pattern device_id = Pattern.compile("measurement%5bsensor%5d%5bdevice_db_id%5d=([^&$]*)");
    m = device_id.matcher(data);
    // For every device id found, the whole string is scanned again, so two matching ids send the
    // same values twice. Ids other than 4, 115 and 194 send nothing.
    while (m.find()) {
      String value = m.group(1);
      Log.d(TAG, "DeviceDbId: " + value);

      if (value.equals(TEMPERATURE_ID)) {
        // Temperature and weight both read the generic measurement value field; the device id
        // alone decides the key name sent.
        Pattern temperature = Pattern.compile("measurement%5bvalue%5d=([^&$]*)");
        Matcher m1 = temperature.matcher(data);
        while (m1.find()) {
          String temperatureValue = m1.group(1);
          onData(mHandler, "Temperature", temperatureValue);
        }
      } else if (value.equals(WEIGHT_ID)) {
        Pattern weight = Pattern.compile("measurement%5bvalue%5d=([^&$]*)");
        Matcher m1 = weight.matcher(data);
        while (m1.find()) {
          String weightValue = m1.group(1);
          Log.d(TAG, "Weight: " + weightValue);
          onData(mHandler, "Weight", weightValue);
          Pattern weightUnits = Pattern.compile("measurement%5bunits%5d=([^&$]*)");
          Matcher m2 = weightUnits.matcher(data);
          // Units are matched but not sent.
          while (m2.find()) {
            String weightUnitsValue = m2.group(1);
          }
        }
      } else if (value.equals(PRESSURE_ID)) {
        Pattern pulse = Pattern.compile("measurement%5bpulse%5d=([^&$]*)");
        Matcher m1 = pulse.matcher(data);
        while (m1.find()) {
          String pulseValue = m1.group(1);
          onData(mHandler, "Pulse", pulseValue);
        }

        Pattern systolic = Pattern.compile("measurement%5bsystolic%5d=([^&$]*)");
        Matcher m2 = systolic.matcher(data);
        while (m2.find()) {
          String systolicValue = m2.group(1);
          onData(mHandler, "Systolic", systolicValue);
        }

        Pattern diastolic = Pattern.compile("measurement%5bdiastolic%5d=([^&$]*)");
        Matcher m3 = diastolic.matcher(data);
        while (m3.find()) {
          String diastolicValue = m3.group(1);
          onData(mHandler, "Diastolic", diastolicValue);
        }
      }
    }
  }

  private void reportLoginResult(Bundle extras) {
    boolean result = extras.getBoolean(KEY_LOGIN_RESULT);
    Log.d(TAG, result ? "Logged in as " + extras.getString(KEY_LOGIN_EMAIL) : "Not logged in");
  }

  /**
   * mService must be non-null; every caller checks it or has just set it. Extras may be null for
   * register and unregister. False means the send threw RemoteException.
   */
  private boolean sendMessage(final Bundle extras, int msgCode) {
    Message msg = Message.obtain(null, msgCode);
    msg.setData(extras);
    msg.replyTo = mMessenger;
    try {
      mService.send(msg);
      return true;
    } catch (RemoteException e) {
      e.printStackTrace();
      return false;
    }
  }

  public static void unbindService(final Activity activity) {
    activity.runOnUiThread(
        new Runnable() {
          @Override
          public void run() {
            Log.d(TAG, "unbindService");
            BSTBIntentService service = BSTBIntentService.getInstance();
            if (service.mService != null) {
              // Unregisters first, while the connection still exists, so the service stops sending
              // replies.
              service.sendMessage(null, MSG_UNREGISTER_CLIENT);
            }
            try {
              activity.unbindService(service.mConnection);
            } catch (IllegalArgumentException e) {
              // Nothing was bound: no service answered BIND_ACTION.
              Log.d(TAG, "unbindService: " + e.getMessage());
            }
          }
        }
    );
  }

  /**
   * Runs on its Looper's thread. Login and login-check replies share one path; unknown codes go to
   * Handler's default handling.
   */
  class IncomingHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
      Log.d(TAG, "received message " + msg.what);
      switch (msg.what) {
        case MSG_SEND_UPDATE:
          processBundle(msg.getData());
          break;
        case MSG_SEND_DEVICE_LIST:
          processDevicesBundle(msg.getData());
          break;
        case MSG_SEND_LOGIN:
        case MSG_CHECK_LOGIN:
          reportLoginResult(msg.getData());
          break;
        default:
          super.handleMessage(msg);
      }
    }
  }

}
