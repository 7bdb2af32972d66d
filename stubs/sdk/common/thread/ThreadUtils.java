package sdk.common.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the outside ivi video SDK's thread helpers: post to the main thread, or execute on
 * a background thread.
 */
public class ThreadUtils {
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void postDelayed(long delayMs, Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMs);
    }

    public static void execute(Runnable runnable) {
        sExecutor.execute(runnable);
    }
}
