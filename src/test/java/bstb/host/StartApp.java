package bstb.host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the app under Robolectric as a launcher would and prints
 * which activity is on screen and the views of its frame. Surefire's default patterns leave this
 * class out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity activity = AppLauncher.launch();
        System.out.println("Started: " + String.join(" -> ", AppLauncher.started()));
        System.out.println("On screen: " + activity.getClass().getName());
        ViewGroup frame = (ViewGroup) activity.findViewById(android.R.id.content);
        print(frame.getChildAt(0), "  ");
    }

    private static void print(View view, String indent) {
        System.out.println(indent + view.getClass().getName()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup && !(view instanceof android.webkit.WebView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
