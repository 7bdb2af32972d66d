/*
 * Covers first start and the asset pipeline behind it. A launch through AppLauncher copies the
 * skin assets, leaves an md5 file and a .copied marker, and builds a frame of four layered
 * children. A second launch then starts no further activity. Settings is checked for reading keys
 * from a read-only XML asset and a dev XML asset. AssetCopyManager is checked for deciding when a
 * copy is needed and for filtering files by extension. That last check reaches the private
 * CopyItem class and copyItemRecursive through reflection. The @After method closes every launched
 * activity so that launches don't stack across tests.
 */
package com.talnemex.bstb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.SurfaceView;
import android.view.ViewGroup;

import bstb.host.AppLauncher;

import com.talnemex.bstb.zorder.BSTBGLSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void close() {
        AppLauncher.closeAll();
    }

    @Test
    public void firstStartCopiesAssetsThroughSplashThenBuildsFrame() throws Exception {
        Activity activity = AppLauncher.launch();

        assertTrue(activity instanceof BSTBActivity);
        assertTrue(new File(activity.getFilesDir(), "md5").exists());
        assertTrue(new File(activity.getFilesDir(), ".copied").exists());
        assertEquals("FlippingBoards", Metadata.getSkinName(activity));
        assertEquals("app", Metadata.getMode(activity));
        // The first child of the content root is the frame the activity builds; its children are
        // drawn in index order, so later ones sit on top.
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(4, frame.getChildCount());
        // Bottom layer: a group whose first child is a SurfaceView.
        assertTrue(((ViewGroup) frame.getChildAt(0)).getChildAt(0) instanceof SurfaceView);
        // Middle layers are the player frame's parent and the web view's grandparent, in that
        // order; the GL surface view is last and therefore topmost.
        assertSame(frame.getChildAt(1), ((BSTBActivity) activity).getIviPlayerFrame().getParent());
        assertSame(frame.getChildAt(2), ((BSTBActivity) activity).getWebView().getParent().getParent());
        assertTrue(frame.getChildAt(3) instanceof BSTBGLSurfaceView);

        AppLauncher.closeAll();
        Activity again = AppLauncher.launch();
        assertTrue(again instanceof BSTBActivity);
        assertFalse(again.isFinishing());
        // With the md5 file and marker already present, the second launch opens no further
        // activity.
        assertNull(org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void settingsReadKeysAndGiveNullForMissingOnes() {
        Settings settings = new Settings(RuntimeEnvironment.getApplication().getAssets(),
                "Skins/FlippingBoards/Settings/SettingsRO.xml",
                "Skins/FlippingBoards/Settings/SettingsRO_dev.xml");
        assertEquals("localhost", settings.getValue("LogReportSMTPServer"));
        // A missing key gives null rather than an error.
        assertNull(settings.getValue("NoSuchKey"));
    }

    @Test
    public void copyIsNeededUntilTheStoredMd5MatchesTheAssets() throws Exception {
        Activity context = org.robolectric.Robolectric.buildActivity(Activity.class).get();
        AssetCopyManager manager = AssetCopyManager.instance();
        manager.initialize(context, "FlippingBoards");
        // With no md5 file in the files directory, a copy is needed.
        assertTrue(manager.copyNeeded());

        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "md5"))) {
            // Any stored checksum that differs from the assets' still requires a copy.
            out.write("0000".getBytes());
        }
        assertTrue(manager.copyNeeded());

        CountDownLatch copied = new CountDownLatch(1);
        // copy runs the callback when finished; the latch waits up to 5 s for it, and afterwards
        // the stored md5 matches the assets.
        manager.copy(copied::countDown);
        assertTrue(copied.await(5, TimeUnit.SECONDS));
        assertFalse(manager.copyNeeded());
    }

    @Test
    public void copyKeepsOnlyFilesWithTheWantedExtensions() throws Exception {
        Activity context = org.robolectric.Robolectric.buildActivity(Activity.class).get();
        AssetCopyManager manager = AssetCopyManager.instance();
        manager.initialize(context, "FlippingBoards");
        File fonts = new File(context.getFilesDir(), "fonts");
        File xml = new File(context.getFilesDir(), "xml");

        copy(manager, fonts, "ttf", "otf");
        copy(manager, xml, "XML");
        // Neither the font extensions nor "XML" match the .xml file, so extension matching is
        // case-sensitive.
        assertFalse(new File(fonts, "SettingsRO.xml").exists());
        assertFalse(new File(xml, "SettingsRO.xml").exists());

        copy(manager, xml, "xml");
        // "*" copies every file regardless of extension.
        copy(manager, fonts, "*");
        assertTrue(new File(xml, "SettingsRO.xml").exists());
        assertTrue(new File(fonts, "SettingsRO.xml").exists());
    }

    /** Copies the skin's settings folder to target through one copy item with these extensions. */
    private static void copy(AssetCopyManager manager, File target, String... extensions) throws Exception {
        Class<?> itemClass = Class.forName(AssetCopyManager.class.getName() + "$CopyItem");
        Constructor<?> item = itemClass.getDeclaredConstructor(AssetCopyManager.class, String.class, String.class,
                String[].class);
        item.setAccessible(true);
        Method copy = AssetCopyManager.class.getDeclaredMethod("copyItemRecursive", itemClass);
        copy.setAccessible(true);
        // Arguments are the source asset folder, the target path and the extension list, after the
        // manager itself.
        copy.invoke(manager, item.newInstance(manager, "Skins/FlippingBoards/Settings", target.getPath(), extensions));
    }
}
