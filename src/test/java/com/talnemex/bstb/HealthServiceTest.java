package com.talnemex.bstb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import bstb.host.ShadowBSTBIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBSTBIntentService.class)
public class HealthServiceTest {
    private static final String DATA = "com.medm.master.connect.NOTIFY.DATA";
    private static final String DEVICE = "measurement%5bsensor%5d%5bdevice_db_id%5d=";

    @Test
    public void boundClientRegistersForwardsMeasurementsAndUnregisters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The health-data service is another app; this binder stands in for it.
        List<Message> received = new ArrayList<>();
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(Message.obtain(msg));
            }
        });
        ComponentName component = new ComponentName("com.medm.master", "com.medm.master.ConnectService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component,
                new IntentFilter("com.medm.master.connect.action.START"));
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.getBinder());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        BSTBIntentService.bindService(activity, activity.getClass().getName());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BSTBIntentService.MSG_REGISTER_CLIENT, received.get(0).what);

        Messenger client = received.get(0).replyTo;
        send(client, "SpO2=97&SpO2_hr=70");
        send(client, DEVICE + "4&measurement%5bvalue%5d=36.6");
        send(client, DEVICE + "115&measurement%5bvalue%5d=70.5&measurement%5bunits%5d=kg");
        send(client, DEVICE + "194&measurement%5bpulse%5d=61&measurement%5bsystolic%5d=120&measurement%5bdiastolic%5d=80");
        send(client, DEVICE + "999&measurement%5bvalue%5d=1");
        assertEquals(List.of("SpO2=97", "SpO2_hr=70", "Temperature=36.6", "Weight=70.5", "Pulse=61", "Systolic=120",
                "Diastolic=80"), ShadowBSTBIntentService.CALLS);

        BSTBIntentService.unbindService(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BSTBIntentService.MSG_UNREGISTER_CLIENT, received.get(1).what);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void bindAndUnbindWithNoServiceAnsweringLeaveTheAppRunning() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBSTBIntentService.CALLS.clear();
        // As on a device, unbinding a connection that was never bound throws.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        BSTBIntentService.bindService(activity, activity.getClass().getName());
        shadowOf(Looper.getMainLooper()).idle();
        BSTBIntentService.unbindService(activity);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(ShadowBSTBIntentService.CALLS.isEmpty());
    }

    private static void send(Messenger client, String data) throws Exception {
        Message message = Message.obtain(null, BSTBIntentService.MSG_SEND_UPDATE);
        Bundle bundle = new Bundle();
        bundle.putString(DATA, data);
        message.setData(bundle);
        client.send(message);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
