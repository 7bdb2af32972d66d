/*
 * Android bound service that creates a download manager when started by the system, releases it on
 * destruction, and hands binding clients a binder with no methods of its own.
 */
package ru.valvonex.exodownloader;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public final class ExoDownloadService extends Service {
    private DownloadManager downloadManager;
    private final LocalBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.downloadManager = new DefaultDownloadManager();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The manager is assigned only in onCreate, so this release relies on onCreate having run
        // first.
        downloadManager.release();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system won't recreate the service after killing it.
        return START_NOT_STICKY;
    }

    public final class LocalBinder extends Binder{}
}
