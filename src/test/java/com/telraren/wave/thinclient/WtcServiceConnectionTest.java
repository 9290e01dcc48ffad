/*
 * Drives a WtcServiceConnection through start, bind, send, unbind, a second bind and stop against
 * EchoService under Robolectric. Robolectric runs no services, so the test plays the system's part
 * itself. It creates the service from the intent that start() recorded, lists that service as
 * running in the ActivityManager shadow, and registers the service's binder for bindService. After
 * each step the main looper is idled so that queued messages and connection callbacks run before
 * anything is checked.
 */
package com.telraren.wave.thinclient;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WtcServiceConnectionTest
{
    @Test
    public void startBindSendUnbindStop() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> replies = new ArrayList<Integer>();
        // The handler appends each reply's what to replies, so the list keeps the order in which
        // the service answered.
        WtcServiceConnection conn = new WtcServiceConnection(app, EchoService.class, new WtcWeakReferenceHandler<List<Integer>>(replies)
        {
            protected void handleMessage(List<Integer> r, Message m) { r.add(m.what); }
        });
        assertFalse(conn.isRunning());

        assertTrue(conn.start(null));
        // Robolectric does not run services: play the system's part for the intent start() sent.
        Intent started = shadowOf(app).getNextStartedService();
        // The service is built from the very intent that start() sent, so its component is the one
        // that the later shadows and asserts compare against.
        EchoService service = Robolectric.buildService(EchoService.class, started).create().get();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = started.getComponent();
        // isRunning turns true only once this component is listed among the running services;
        // before that, with no list set, it was false.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        assertTrue(conn.isRunning());

        shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), service.onBind(started));
        assertTrue(conn.bind(null, Message.obtain(null, 1)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(conn.isBound());
        assertEquals(List.of(1), service.received);
        // Only message 1 is answered, with 1 + 100 = 101: EchoService replies only to a message
        // that carries a replyTo.
        assertEquals(List.of(101), replies);

        // Message 2 gets no answer, as the later check still expects only 101 and 103.
        conn.send(Message.obtain(null, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, 2), service.received);

        conn.unbind(Message.obtain(null, 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(conn.isBound());
        assertEquals(List.of(conn), shadowOf(app).getUnboundServiceConnections());
        assertEquals(List.of(1, 2, 3), service.received);
        // unbind delivered message 3 before letting go, and it was answered, so 103 follows 101.
        assertEquals(List.of(101, 103), replies);

        // bound again, then the service's process dies: the system keeps the binding, and stop() ends it
        assertTrue(conn.bind(null, null));
        shadowOf(Looper.getMainLooper()).idle();
        // Calling the callback directly stands in for the service's process dying while the
        // binding is still held.
        conn.onServiceDisconnected(started.getComponent());
        conn.stop(null);
        assertEquals(List.of(conn), shadowOf(app).getUnboundServiceConnections());
        // stop() both unbinds the connection (it is listed once more) and stops the component that
        // start() started.
        assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
    }
}

/** Stands for the caller app's service: records each message and answers one with a replyTo with what + 100. */
class EchoService extends Service
{
    /**
     * Filled only on the main looper, because the handler runs there, which is the thread the test
     * reads it from.
     */
    final List<Integer> received = new ArrayList<Integer>();
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message m)
        {
            received.add(m.what);
            // A failed reply surfaces as a RuntimeException, so the test fails rather than losing
            // the answer.
            if (m.replyTo != null) try { m.replyTo.send(Message.obtain(null, m.what + 100)); } catch (RemoteException e) { throw new RuntimeException(e); }
        }
    });

    /**
     * Every bind gets the binder of the same messenger, so both bindings reach one received list.
     */
    public IBinder onBind(Intent intent) { return messenger.getBinder(); }
}
