/*
 * Sends logs to a mail server after a crash. runIfNeeded starts the activity only when the native
 * layer reports a crash. onCreate then reads the report settings from the current skin's assets
 * and starts a logcat report. It shows the report's progress on a bar and closes the screen when
 * the report completes or when any setting is missing.
 */
package com.talnemex.bstb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

public class CrashReportActivity extends Activity {
	ProgressBar mProgress;
	LogReporter mReporter;
	Settings mSettings;
	static final String TAG = "CrashReportActivity";

	/**
	 * The activity is started by its class name within the caller's package, so this string must
	 * change if the class is moved or renamed.
	 */
	public static void runIfNeeded(Context ctx) {
		if (BSTBNative.crashDetection()) {
			Intent intent = new Intent();
			intent.setClassName(ctx.getPackageName(), "com.talnemex.bstb.CrashReportActivity");
			ctx.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	        // Layout and view ids are looked up by name at run time rather than through R
	        // constants; getIdentifier returns 0 when a name is not found.
	        int id = getResources().getIdentifier("activity_crash_report", "layout", getPackageName());
		setContentView(id);

		id = getResources().getIdentifier( "progressBar", "id", getPackageName());
		mProgress = findViewById(id);

		String skinName = Metadata.getSkinName(this);
		mSettings = new Settings(getAssets(),
				"Skins/" + skinName + "/Settings/SettingsRO.xml",
				"Skins/" + skinName + "/Settings/SettingsRO_dev.xml");
		String emailTo = mSettings.getValue("LogReportEmailTo");
		String emailFrom = mSettings.getValue("LogReportEmailFrom");
		String smtpServer = mSettings.getValue("LogReportSMTPServer");
		String smtpPort = mSettings.getValue("LogReportSMTPPort");

		if (emailTo == null || emailFrom == null || smtpServer == null || smtpPort == null) {
			Log.e(TAG, "Failed to initialize log reporter");
			finish();
			return;
		}

		mReporter = new LogReporter(this, smtpServer, smtpPort, null, null, emailTo, emailFrom, Metadata.getSkinName(this));
		mReporter.report("crash logs", LogReporter.ReportMode.Logcat, new LogReporter.Listener() {

			@Override
			public void onProgress(float progress) {
				// Progress arrives as a fraction and is truncated, so 0.425 becomes 42.
				// runOnUiThread is used because views may only be touched on the UI thread.
				final int p = (int) (progress * 100);
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "Logs progress: " + p);
						mProgress.setProgress(p);
					}
				});
			}

			@Override
			public void onComplete() {
				Log.d(TAG, "Logs sent");
				finish();
			}
			
		});
	}
}
