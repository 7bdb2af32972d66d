package com.talnemex.bstb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import bstb.host.ShadowLenientAudioManager;

import com.talnemex.bstb.sound.AudioManagerHelper;
import com.talnemex.bstb.sound.SoundAudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void deviceIdentity() {
        Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        assertEquals("abc123", BSTBDevice.getDeviceId(mApp));
        assertEquals("", BSTBDevice.getMACAddress("nosuchnic0"));
        assertEquals(Build.ID, BSTBDevice.getProp(mApp, "ro.build.id"));
        assertEquals(Build.SERIAL, BSTBDevice.getInstance(mApp).getSerialNumber());
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals(String.valueOf(Math.abs("356938035643809".hashCode())), BSTBDevice.getImeiHash(mApp));
    }

    @Test
    public void locationModeAndSettingsScreen() {
        Settings.Secure.putInt(mApp.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertTrue(LocationChecker.isLocationEnabled(mApp));
        Settings.Secure.putInt(mApp.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        assertFalse(LocationChecker.isLocationEnabled(mApp));

        LocationChecker.launchLocationEnabler(mApp);
        Intent started = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void dataIsClearedBySystemElseEverythingButLibIsRemoved() throws Exception {
        File root = mApp.getCacheDir().getParentFile();
        File data = touch(new File(mApp.getFilesDir(), "data.bin"));
        File lib = touch(new File(new File(root, "lib"), "libBSTB.so"));

        AppDataCleaner.clearApplicationData(mApp);
        assertTrue(shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
        assertTrue(data.exists());

        AppDataCleaner.clearCache(mApp);
        assertFalse(data.exists());
        assertTrue(mApp.getFilesDir().exists());
        assertTrue(lib.exists());
    }

    @Test
    @Config(shadows = ShadowLenientAudioManager.class)
    public void soundOutputModesGoThroughAudioManagerParameters() {
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        audio.setParameters("audio_devices_out_active=AUDIO_HDMI_ARC");
        AudioManagerHelper helper = new AudioManagerHelper(mApp, false);
        assertEquals("AUDIO_HDMI_ARC", helper.getAudiomodeActive());
        assertEquals(List.of("AUDIO_CODEC", "AUDIO_HDMI", "AUDIO_SPDIF", "AUDIO_HDMI_ARC"), helper.getAudiomodeValueList());
        assertEquals(List.of("CODEC", "HDMI", "S/P DIF", "AUDIO_HDMI_ARC"), helper.getAudiomodeTitleList());

        helper.setAudiomodeParameters("AUDIO_SPDIF");
        assertEquals("AUDIO_SPDIF", helper.getAudiomodeActive());
        helper.setDefaultAudiomode();
        assertEquals("AUDIO_HDMI", helper.getAudiomodeActive());
    }

    @Test
    public void soundFallsBackWhenTheManagerFails() {
        SoundAudioManager broken = new SoundAudioManager(null);
        assertEquals("", broken.getAudiomodeActive());
        assertEquals(List.of("AUDIO_CODEC", "AUDIO_HDMI", "AUDIO_SPDIF", ""), broken.getAudiomodeValueList());
        broken.setAudiomodeParameters("AUDIO_SPDIF");
    }

    private static File touch(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        return file;
    }
}
