/*
 * Starts, binds, unbinds and stops one Android service class, and exchanges Message objects with
 * it through Messengers. bind() registers this object as the ServiceConnection. When the system
 * reports the connection, onServiceConnected() wraps the binder in mMessengerService, marks the
 * connection bound, and sends the stored registration message with replyTo set to the Messenger
 * over the caller's handler. send() forwards later messages while a service Messenger is held.
 * stop() unbinds before stopping the service, and unbind() can send a final message first.
 */
package com.telraren.wave.thinclient;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.util.WtcUtilsPlatform;

public class WtcServiceConnection implements ServiceConnection
{
    private static final String TAG = WtcLog.TAG(WtcServiceConnection.class);

    private final Context mContext;
    private final Class<?> mClassService;
    private final Messenger mMessengerActivity;
    /**
     * Set only by onServiceConnected() for the expected class and cleared on disconnect; send()
     * drops messages while it is null.
     */
    private Messenger mMessengerService;
    /**
     * Stored by bind() and sent each time onServiceConnected() runs, including after a reconnect.
     */
    private Message mMessageOnServiceConnected;
    /**
     * Set by start() from whether startService() returned a component, and cleared by stop().
     */
    private boolean mIsStarted;
    /**
     * True from onServiceConnected() until unbind(); a successful bindService() call alone does
     * not set it.
     */
    private boolean mIsBound;

    public WtcServiceConnection(
            final Context context
            , final Class<?> classService
            , final WtcWeakReferenceHandler<?> handler
    )
    {
        this.mContext = context;
        this.mClassService = classService;
        this.mMessengerActivity = new Messenger(handler);
    }

    public Context getContext() { return mContext; }
    public Class<?> getClassService() { return mClassService; }
    public Messenger getMessengerActivity() { return mMessengerActivity; }
    public Messenger getMessengerService() { return mMessengerService; }

    public synchronized boolean isBound() { return mIsBound; }
    public boolean isRunning() { return isServiceRunning(mContext, mClassService); }

    /**
     * Compares each running service's class name with the canonical name of classService; asking
     * for Integer.MAX_VALUE entries keeps the list from being cut short.
     */
    public static boolean isServiceRunning(final Context context, final Class<?> classService)
    {
        final String classServiceCanonicalName = classService.getCanonicalName();
        final ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for(final ActivityManager.RunningServiceInfo rsi : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if(rsi.service.getClassName().equals(classServiceCanonicalName))
                return true;
        }
        return false;
    }

    public boolean start(final Bundle extras)
    {
        final Intent intent = new Intent(this.mContext, this.mClassService);
        if(extras != null)
            intent.putExtras(extras);
        // startService() returns null when no matching service exists, and that is reported as
        // false.
        final ComponentName componentName = this.mContext.startService(intent);
        this.mIsStarted = componentName != null;
        return this.mIsStarted;
    }

    /**
     * Returns bindService()'s result. The connection itself arrives later through
     * onServiceConnected(), and BIND_AUTO_CREATE creates the service if it is not running.
     */
    public boolean bind(final Bundle extras, final Message onServiceConnected)
    {
        this.mMessageOnServiceConnected = onServiceConnected;
        final Intent intent = new Intent(this.mContext, this.mClassService);
        if(extras != null)
            intent.putExtras(extras);
        return this.mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public synchronized void unbind(final Message message)
    {
        // The leaving message is sent only while a service Messenger is held, with replyTo set so
        // the service can answer this client.
        if(this.mMessengerService != null && message != null)
        {
            if(this.mMessengerActivity != null)
                message.replyTo = this.mMessengerActivity;
            try
            {
                this.mMessengerService.send(message);
            }
            catch(final RemoteException e)
            {
                WtcLog.warn(TAG, "EXCEPTION: unbind(...)", e);
            }
        }
        try
        {
            mContext.unbindService(this);
        }
        catch(final IllegalArgumentException e)
        {
            // unbindService() throws IllegalArgumentException when this connection is not
            // registered, for example after a failed bind or a second unbind. The exception is
            // logged and the bound flag is cleared anyway.
            WtcLog.warn(TAG, "EXCEPTION: unbind(...)", e);
        }
        mIsBound = false;
    }

    /**
     * Checking mIsBound means unbind(), and its message, run only for a connection that was
     * established; stopService() is called either way.
     */
    public void stop(final Message message)
    {
        // Unbind first, then stop the service
        if(mIsBound)
            unbind(message);
        Intent intent = new Intent(this.mContext, this.mClassService);
        this.mContext.stopService(intent);
        mIsStarted = false;
    }

    @Override
    public synchronized void onServiceConnected(final ComponentName name, final IBinder service)
    {
        WtcLog.debug(TAG, "+onServiceConnected(\""+name+"\", "+service+")");
        WtcUtilsPlatform.toastShort(this.mContext, name.getShortClassName() + " Connected");
        // Connections reported for any other component are toasted but otherwise ignored.
        if(name.getClassName().equals(mClassService.getCanonicalName()))
        {
            mMessengerService = new Messenger(service);
            mIsBound = true;
            if(mMessageOnServiceConnected != null)
            {
                try
                {
                    mMessageOnServiceConnected.replyTo = this.mMessengerActivity;
                    mMessengerService.send(mMessageOnServiceConnected);
                }
                catch(final RemoteException e)
                {
                    WtcLog.warn(TAG, "Unable to register client to service.", e);
                }
            }
        }
        WtcLog.debug(TAG, "-onServiceConnected(\""+name+"\", "+service+")");
    }

    @Override
    public synchronized void onServiceDisconnected(final ComponentName name)
    {
        WtcLog.debug(TAG, "+onServiceDisconnected(\""+name+"\")");
        WtcUtilsPlatform.toastShort(this.mContext, name.getShortClassName() + " Disconnected");
        // The service process went away; sends are dropped until onServiceConnected() runs again.
        // The binding stays until unbind(), so the connection still counts as bound.
        mMessengerService = null;
        WtcLog.debug(TAG, "-onServiceDisconnected(\""+name+"\")");
    }

    /**
     * Sends without touching replyTo, unlike unbind() and the registration message. While not
     * connected, nothing is sent and no error is raised.
     */
    public void send(final Message message)
    {
        WtcLog.debug(TAG, "+send("+message+")");
        if(this.mMessengerService != null)
        {
            try
            {
                this.mMessengerService.send(message);
            }
            catch(final RemoteException e)
            {
                WtcLog.warn(TAG, "could not send message " + message, e);
            }
        }
        WtcLog.debug(TAG, "-send("+message+")");
    }
}
