package com.telraren.wave.thinclient;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-looper Handler that holds its owner (e.g. an Activity) only weakly, so a pending message
 * does not keep the owner alive. Messages arriving after the owner is gone are dropped.
 */
public abstract class WtcWeakReferenceHandler<T> extends Handler
{
    private final WeakReference<T> mReference;

    public WtcWeakReferenceHandler(T reference)
    {
        super(Looper.getMainLooper());
        mReference = new WeakReference<T>(reference);
    }

    @Override
    public void handleMessage(Message message)
    {
        T reference = mReference.get();
        if (reference != null)
            handleMessage(reference, message);
    }

    protected abstract void handleMessage(T reference, Message message);
}
