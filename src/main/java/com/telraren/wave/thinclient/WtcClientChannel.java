package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcString;

/**
 * One channel of the session's profile, with the last known state of its activation, talk and
 * mute, its properties and its activity. The channel manager changes the states under its lock.
 */
public class WtcClientChannel
{
    /**
     * On or off, and whether a request to turn it on or off is outstanding. A request to turn it
     * off leaves it on until the reply, so isOningOrOn() stays true while isOffing().
     */
    public static class State
    {
        private boolean on;
        private boolean oning;
        private boolean offing;

        public synchronized void setOning()
        {
            oning = true;
            offing = false;
        }

        public synchronized void setOffing()
        {
            offing = true;
        }

        /**
         * Returns whether it already was on (or off). Turning it on keeps a later request to turn
         * it off outstanding; turning it off ends every request.
         */
        public synchronized boolean setOn(boolean on)
        {
            boolean already = this.on == on;
            this.on = on;
            oning = false;
            offing &= on;
            return already;
        }

        public synchronized boolean isOningOrOn()
        {
            return oning || on;
        }

        public synchronized boolean isOffing()
        {
            return offing;
        }

        public synchronized String toString()
        {
            return (on ? "ON" : "OFF") + (oning ? "+ONING" : "") + (offing ? "+OFFING" : "");
        }
    }

    public final State mActive = new State();
    public final State mPtt = new State();
    public final State mMute = new State();

    private final WtcClientChannelManager mManager;
    private final WtcInt32 mIdSession;
    private final String mName;
    private final WtcpKeyValueList mProperties = new WtcpKeyValueList();
    private int mActivityFlags;
    private short mActivityEndpointCount;
    private WtcpEndpointInfoList mActivityEndpoints;

    public WtcClientChannel(WtcClientChannelManager manager, WtcpChannelInfo channelInfo)
    {
        mManager = manager;
        mIdSession = WtcInt32.valueOf(channelInfo.id, true);
        mName = channelInfo.name;
    }

    public WtcInt32 getIdSession()
    {
        return mIdSession;
    }

    public String getName()
    {
        return mName;
    }

    public Integer mute(boolean on)
    {
        return mManager.mute(mIdSession, on);
    }

    public void updateProperties(WtcpKeyValueList keyValues)
    {
        mProperties.putAll(keyValues);
    }

    public synchronized void updateActivity(int flags, short endpointCount, WtcpEndpointInfoList endpoints)
    {
        mActivityFlags = flags;
        mActivityEndpointCount = endpointCount;
        mActivityEndpoints = endpoints;
    }

    public synchronized String toString()
    {
        return "{id=" + mIdSession + ", name=" + WtcString.quote(mName) + ", active=" + mActive + ", ptt=" + mPtt
                + ", mute=" + mMute + ", properties=" + mProperties + ", activityFlags=" + mActivityFlags
                + ", activityEndpointCount=" + mActivityEndpointCount + ", activityEndpoints=" + mActivityEndpoints + '}';
    }
}
