/*
 * Keeps the client's table of channels and turns activate, push-to-talk and mute calls into
 * requests that carry the full set of channels that should be on, then applies server responses
 * back to each channel's state. Every activate, talk and mute overload ends in
 * doChannelOperationRequest, which marks channels as turning on or off and hands the resulting id
 * list to the WtcClient. Responses arrive through onChannelOperation, which settles those pending
 * states per channel from an id-to-error dictionary, fires listener callbacks and may send
 * follow-up mute requests. Changes to the channel map and the push-to-talk list happen while
 * holding the map's monitor. Property and activity calls pass straight to the client, and their
 * callbacks look up the channel by id before notifying the listener.
 */
package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelIdErrorDictionary;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.telraren.wave.thinclient.protocol.types.WtcpStringList;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcIntegerObjectMapPlatform;
import com.telraren.wave.thinclient.util.WtcString;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

/**
 * Wtc client channel manager.
 *
 */
public class WtcClientChannelManager {
    /**
     * Log tag passed to every WtcLog call in this class.
     */
    private static final String TAG = WtcLog.TAG(WtcClientChannelManager.class);
    
    /**
     * Determines whether to automatically mute channels once they have been activated.
     * 
     * This is a field that is modifiable on the WtcClientChannelManager instance.
     */
    public boolean AUTO_MUTE_CHANNELS = false;

    /**
     * Modes for activate, talk and mute: OFF drops the given channels (or every channel when the
     * list is empty) from the set that should be on, ON adds them to the channels already on or
     * turning on, and ABSOLUTE makes the given channels the exact set.
     */
    public static class ChannelOperationType {
        public static final int OFF = 0;
        public static final int ON = 1;
        public static final int ABSOLUTE = 2;
        
        /**
         * Gives a readable name for log lines; any value other than the three constants yields
         * {UNKNOWN}.
         */
        public static String toString(int opType) {
            switch (opType) {
            case OFF: return "OFF";
            case ON: return "ON";
            case ABSOLUTE: return "ABSOLUTE";
            default: return "{UNKNOWN}";
            }
        }
    }
    private static final boolean VERBOSE_LOG = false;
    
    /**
     * Maps WtcInt32 session ids, built with WtcInt32.valueOf(id, true), to WtcClientChannel
     * objects; its monitor is also the lock for the push-to-talk list and for the channel state
     * changes made here.
     */
    private final Hashtable mChannelsAll = new Hashtable();  // all channels
    /**
     * Ids of channels whose push-to-talk should be on after the latest talk request; rebuilt by
     * each talk request and trimmed when responses switch a channel's activation or push-to-talk
     * off, it tells onChannelOperation whether an OK response means talk started or stopped.
     */
    private final WtcpChannelIdList mChannelsPttOningOrOn = new WtcpChannelIdList();
    
    /**
     * Client that sends each channel, property and activity request and hands back its transaction
     * id.
     */
    private final WtcClient mClient;
    /**
     * Set the first time setChannels runs; nothing here sets it back to false, not even clear().
     */
    private boolean mReceivedChannels;
    
    /**
     * Instantiates a new wtc client channel manager.
     *
     * @param client the client
     */
    public WtcClientChannelManager(WtcClient client) {
        // A null client is rejected at once, since every request method calls through it.
        if (client == null)
            throw new IllegalArgumentException("client cannot be null"); 
        mClient = client;
    }

    /**
     * Drops every channel but leaves the push-to-talk list and the received flag as they are.
     */
    protected void clear() {
        synchronized (mChannelsAll) {
            mChannelsAll.clear();
        }
    }
    
    public boolean hasReceivedChannels() {
        return mReceivedChannels;
    }
    
    /**
     * Replaces the whole channel table with fresh WtcClientChannel objects built from the server's
     * list, so any pending or on state held by the earlier channel objects is discarded.
     */
    protected void setChannels(WtcpChannelInfoList channels) {
        WtcLog.info(TAG, "setChannels(...): Setting channels "+channels+"");
        
        synchronized (mChannelsAll) {
            mReceivedChannels = true;
            
            mChannelsAll.clear();
            
            for (Enumeration en=channels.elements(); en.hasMoreElements(); ) {
                WtcpChannelInfo channelInfo = (WtcpChannelInfo)en.nextElement();
                WtcClientChannel channel = new WtcClientChannel(this, channelInfo);
                // Keys use the same WtcInt32.valueOf(id, true) form as the lookups; if the list
                // repeats an id, the later entry replaces the earlier one.
                mChannelsAll.put(WtcInt32.valueOf(channelInfo.id, true), channel);
            }
        }
    }
    
    /**
     * Returns an enumeration of the channels.
     *
     * @return the channels
     */
    public Enumeration getChannels() {
        // The lock covers only creating the enumeration; the caller walks it without holding the
        // map's monitor.
        synchronized (mChannelsAll) {
            return mChannelsAll.elements();
        }
    }
    
    /**
     * True while the push-to-talk list holds any id, that is, the latest talk request left some
     * channel turning on or on and no response has since removed it.
     */
    public boolean isTalkingOnAnyChannel() {
        synchronized (mChannelsAll) {
            return mChannelsPttOningOrOn.size() > 0;
        }
    }

    /**
     * Builds a new list from each channel's session id, in the map's enumeration order, so callers
     * can change it without touching the table.
     */
    public WtcpChannelIdList getChannelIds() {
        synchronized (mChannelsAll) {
            WtcpChannelIdList channelIds = new WtcpChannelIdList();
            for (Enumeration channels=mChannelsAll.elements(); channels.hasMoreElements(); ) {
                WtcClientChannel channel = (WtcClientChannel)channels.nextElement();
                channelIds.addElement(channel.getIdSession());
            }
            return channelIds;
        }
    }
    
    /**
     * Wraps the int the same way setChannels keys the map, so the lookup matches; returns null
     * when no channel has that id.
     */
    public WtcClientChannel getChannel(int id) {
        return getChannel(WtcInt32.valueOf(id, true));
    }
    
    /**
     * Hashtable.get returns null for an unknown id.
     */
    public WtcClientChannel getChannel(WtcInt32 id) {
        synchronized (mChannelsAll) {
            return (WtcClientChannel)mChannelsAll.get(id);
        }
    }

    /**
     * Looks up a channel based on name.
     *
     * @param name the name
     *
     * @return the channel
     */
    public WtcClientChannel getChannel(String name) throws NoSuchElementException {
        // Walks the channels in enumeration order and returns the first whose name matches
        // ignoring case; with no match, including an empty table or a null name, it throws
        // NoSuchElementException rather than returning null.
        synchronized (mChannelsAll) {
            for (Enumeration en=mChannelsAll.elements(); en.hasMoreElements(); ) {
                WtcClientChannel channel = (WtcClientChannel)en.nextElement();
                if (channel.getName().equalsIgnoreCase(name)) {
                    return channel;
                }
            }
            throw new NoSuchElementException();
        }
    }
    
    /**
     * Wraps one id in a list so the single-channel overloads can share the list-based path.
     */
    private WtcpChannelIdList createChannelIdList(WtcInt32 id) {
        WtcpChannelIdList channelIds = new WtcpChannelIdList();
        channelIds.addElement(id);
        return channelIds;
    }
    
    /**
     * Activates some channels.
     * 
     * The return value will contain the transaction ID value. It can be used to match up a call to activate with its subsequent
     * response.
     *
     * @param channelId the wtc channel id
     * @param on the value on is active 
     * 
     * @return transaction ID corresponding to this request, or null
     */
    public Integer activate(int channelId, boolean on) {
        // The boolean overloads map true to ON and false to OFF; because the id list is never
        // empty on this path, OFF turns off just this channel and leaves the others as they are.
        return activate(WtcInt32.valueOf(channelId, true), on ? ChannelOperationType.ON : ChannelOperationType.OFF);
    }

    /**
     * Every activate overload ends in doChannelOperationRequest with CHANNEL_SET_ACTIVE; the
     * returned Integer is the client's transaction id, or null.
     */
    public Integer activate(int channelId, int opType) {
        return activate(WtcInt32.valueOf(channelId, true), opType);
    }

    public Integer activate(WtcInt32 channelId, boolean on) {
        return activate(channelId, on ? ChannelOperationType.ON : ChannelOperationType.OFF);
    }

    public Integer activate(WtcInt32 channelId, int opType) {
        return activate(createChannelIdList(channelId), opType);
    }
    
    public Integer activate(WtcpChannelIdList channelIds, boolean on) {
        return activate(channelIds, on ? ChannelOperationType.ON : ChannelOperationType.OFF);
    }

    public Integer activate(WtcpChannelIdList channelIds, int opType) {
        return doChannelOperationRequest(channelIds, WtcpConstants.WtcpOpCode.CHANNEL_SET_ACTIVE, opType);
    }

    /**
     * Push-to-talk requests follow the same overload pattern as activate and end in
     * doChannelOperationRequest with CHANNEL_PUSH_TO_TALK.
     */
    public Integer talk(int channelId, boolean on) {
        return talk(WtcInt32.valueOf(channelId, true), on ? ChannelOperationType.ON : ChannelOperationType.OFF);
    }

    public Integer talk(int channelId, int opType) {
        return talk(WtcInt32.valueOf(channelId, true), opType);
    }

    public Integer talk(WtcInt32 channelId, boolean on) {
        return talk(channelId, on ? ChannelOperationType.ON : ChannelOperationType.OFF);
    }

    public Integer talk(WtcInt32 channelId, int opType) {
        return talk(createChannelIdList(channelId), opType);
    }

    public Integer talk(WtcpChannelIdList channelIds, boolean on) {
        return talk(channelIds, on ? ChannelOperationType.ON : ChannelOperationType.OFF);
    }

    public Integer talk(WtcpChannelIdList channelIds, int opType) {
        return doChannelOperationRequest(channelIds, WtcpConstants.WtcpOpCode.CHANNEL_PUSH_TO_TALK, opType);
    }

    /**
     * Mute requests follow the same overload pattern and end in doChannelOperationRequest with
     * CHANNEL_MUTE; onChannelOperation reaches the same request directly when auto-muting.
     */
    public Integer mute(int channelId, boolean on) {
        return mute(WtcInt32.valueOf(channelId, true), on ? ChannelOperationType.ON : ChannelOperationType.OFF);
    }

    public Integer mute(int channelId, int opType) {
        return mute(WtcInt32.valueOf(channelId, true), opType);
    }

    public Integer mute(WtcInt32 channelId, boolean on) {
        return mute(channelId, on ? ChannelOperationType.ON : ChannelOperationType.OFF);
    }

    public Integer mute(WtcInt32 channelId, int opType) {
        return mute(createChannelIdList(channelId), opType);
    }

    public Integer mute(WtcpChannelIdList channelIds, boolean on) {
        return mute(channelIds, on ? ChannelOperationType.ON : ChannelOperationType.OFF);
    }
    
    public Integer mute(WtcpChannelIdList channelIds, int opType) {
        return doChannelOperationRequest(channelIds, WtcpConstants.WtcpOpCode.CHANNEL_MUTE, opType);
    }
    
    /**
     * Turns one operation into a request naming every channel that should be on for that feature
     * afterwards: listed channels are marked turning on or off, unlisted channels already turning
     * on or on keep their place, and the whole list goes to the client. For example, with channels
     * 1, 2 and 3 where 2 is on, activate(3, ON) marks 3 as turning on and sends [2, 3] in map
     * order; a later activate(2, OFF) marks 2 as turning off and sends [3].
     */
    protected Integer doChannelOperationRequest(WtcpChannelIdList channelIds, int opCode, int opType) {
        try {
            WtcLog.debug(TAG, "+doChannelOperationRequest("+channelIds+", "+WtcpConstants.WtcpOpCode.toString(opCode)+", "+ChannelOperationType.toString(opType)+")");
            
            synchronized (mChannelsAll) {
                // A null list is treated as empty: with OFF that marks every channel as turning
                // off, with ON it only resends the channels already on, and with ABSOLUTE it turns
                // everything off.
                if (channelIds == null) {
                    channelIds = new WtcpChannelIdList();
                }
                
                // Each talk request starts the push-to-talk list afresh; the loop below adds back
                // exactly the channels that go into this request.
                switch (opCode) {
                case WtcpConstants.WtcpOpCode.CHANNEL_PUSH_TO_TALK:
                    mChannelsPttOningOrOn.removeAllElements();
                    break;
                }
                
                // Build the full list of channels that should be on after this request
                WtcpChannelIdList channelsRequest = new WtcpChannelIdList();
                
                // For an opType other than the three constants nothing is marked or added, so an
                // empty list is sent.
                for (Enumeration en=mChannelsAll.elements(); en.hasMoreElements(); ) {
                    WtcClientChannel channel = (WtcClientChannel)en.nextElement();
                    WtcInt32 channelId = channel.getIdSession();
                    
                    switch (opCode) {
                    case WtcpConstants.WtcpOpCode.CHANNEL_SET_ACTIVE:
                        switch (opType) {
                        case ChannelOperationType.OFF:
                            // An empty list in OFF mode means every channel; an unlisted channel
                            // already turning off is not put back in the request.
                            if (channelIds.size() == 0 || channelIds.contains(channelId)) {
                                channel.mActive.setOffing();
                            } else if (channel.mActive.isOningOrOn() && !channel.mActive.isOffing()) {
                                channelsRequest.addElement(channelId);
                            }
                            break;
                            
                        case ChannelOperationType.ON:
                            // Listed channels are marked turning on even if already on, so they
                            // always appear in the request.
                            if (channelIds.contains(channelId)) {
                                channel.mActive.setOning();
                                channelsRequest.addElement(channelId);
                            }
                            else if (channel.mActive.isOningOrOn() && !channel.mActive.isOffing()) {
                                channelsRequest.addElement(channelId);
                            }
                            break;
                            
                        case ChannelOperationType.ABSOLUTE:
                            // ABSOLUTE marks every unlisted channel as turning off, whatever its
                            // current state.
                            if (channelIds.contains(channelId)) {
                                channel.mActive.setOning();
                                channelsRequest.addElement(channelId);
                            } else {
                                channel.mActive.setOffing();
                            }
                            break;
                        }
                        break;
                        
                    // Push-to-talk follows the same three modes as activation, but every id put in
                    // the request is also recorded in the push-to-talk list.
                    case WtcpConstants.WtcpOpCode.CHANNEL_PUSH_TO_TALK:
                        switch (opType) {
                        case ChannelOperationType.OFF:
                            if (channelIds.size() == 0 || channelIds.contains(channelId)) {
                                channel.mPtt.setOffing();
                            } else if (channel.mPtt.isOningOrOn() && !channel.mPtt.isOffing()) {
                                channelsRequest.addElement(channelId);
                                // Channels still talking from before are recorded again here
                                // because the list was emptied at the top of this method.
                                mChannelsPttOningOrOn.addElement(channelId);
                            }
                            break;
                            
                        case ChannelOperationType.ON:
                            if (channelIds.contains(channelId)) {
                                channel.mPtt.setOning();
                                channelsRequest.addElement(channelId);
                                mChannelsPttOningOrOn.addElement(channelId);
                            } else if (channel.mPtt.isOningOrOn() && !channel.mPtt.isOffing()) {
                                channelsRequest.addElement(channelId);
                                mChannelsPttOningOrOn.addElement(channelId);
                            }
                            break;
                            
                        case ChannelOperationType.ABSOLUTE:
                            if (channelIds.contains(channelId)) {
                                channel.mPtt.setOning();
                                channelsRequest.addElement(channelId);
                                mChannelsPttOningOrOn.addElement(channelId);
                            } else {
                                channel.mPtt.setOffing();
                            }
                            break;
                        }
                        break;
                        
                    // Mute follows the same three modes as activation and does not touch the
                    // push-to-talk list.
                    case WtcpConstants.WtcpOpCode.CHANNEL_MUTE:
                        switch (opType) {
                        case ChannelOperationType.OFF:
                            if (channelIds.size() == 0 || channelIds.contains(channelId)) {
                                channel.mMute.setOffing();
                            } else if (channel.mMute.isOningOrOn() && !channel.mMute.isOffing()) {
                                channelsRequest.addElement(channelId);
                            }
                            break;
                            
                        case ChannelOperationType.ON:
                            if (channelIds.contains(channelId)) {
                                channel.mMute.setOning();
                                channelsRequest.addElement(channelId);
                            }
                            else if (channel.mMute.isOningOrOn() && !channel.mMute.isOffing()) {
                                channelsRequest.addElement(channelId);
                            }
                            break;
                            
                        case ChannelOperationType.ABSOLUTE:
                            if (channelIds.contains(channelId)) {
                                channel.mMute.setOning();
                                channelsRequest.addElement(channelId);
                            } else {
                                channel.mMute.setOffing();
                            }
                            break;
                        }
                        break;
                    }
                }
                
                // send the request
                Integer transactionId = null;
                // An opCode other than the three channel operations sends nothing and returns
                // null.
                switch (opCode) {
                case WtcpConstants.WtcpOpCode.CHANNEL_SET_ACTIVE:
                    transactionId = mClient.channelsSetActive(channelsRequest);
                    break;
                case WtcpConstants.WtcpOpCode.CHANNEL_PUSH_TO_TALK:
                    transactionId = mClient.channelsPushToTalk(channelsRequest);
                    break;
                case WtcpConstants.WtcpOpCode.CHANNEL_MUTE:
                    transactionId = mClient.channelsMute(channelsRequest);
                    break;
                }
                // Channel states stay marked turning on or off until onChannelOperation settles
                // them from the response.
                return transactionId;
            }
        }
        finally {
            WtcLog.debug(TAG, "-doChannelOperationRequest("+channelIds+", "+WtcpConstants.WtcpOpCode.toString(opCode)+", "+ChannelOperationType.toString(opType)+")");
        }
    }
    
    /**
     * Applies a channel operation response, solicited or not, to every known channel.
     * channelIdErrors maps session ids to error codes: an OK entry confirms the channel as on, a
     * non-OK entry forces it off with that error, and no entry means the server no longer has it
     * on. Returns a map from opcode to the transaction id of any follow-up request sent, or null
     * when none was sent.
     */
    protected WtcIntegerObjectMapPlatform onChannelOperation(
            WtcClient client,
            WtcClientListener listener, 
            WtcpControlHeader controlHeader, 
            WtcpChannelIdErrorDictionary channelIdErrors) {
        
        try {
            WtcLog.debug(TAG, "+onChannelOperation: controlHeader="+controlHeader+", channelIdErrors="+channelIdErrors);
            
            WtcIntegerObjectMapPlatform allAutoOpChannelIds = new WtcIntegerObjectMapPlatform();
        
            synchronized (mChannelsAll) {                
                final int transactionId = controlHeader.transactionId;
                final int opCode = controlHeader.getOpCode();
                final int opType = controlHeader.getOpType();
                final boolean isUnsolicited = controlHeader.isUnsolicited();
                
                if (isUnsolicited) {
                    WtcLog.info(TAG, "RX UNSOLICITED "+WtcpConstants.WtcpOpCode.toString(opCode));
                }
                
                // The public field is read once so one response uses a single auto-mute setting
                // even if another thread changes it mid-loop.
                final boolean autoMuteChannels = AUTO_MUTE_CHANNELS;
                
                for (Enumeration en=mChannelsAll.elements(); en.hasMoreElements(); ) {
                    WtcClientChannel channel = (WtcClientChannel)en.nextElement();
                    WtcInt32 channelId = channel.getIdSession();
                    
                    // Looked up by the channel's WtcInt32 session id, the same key form used by
                    // the map.
                    WtcpErrorCode errorCode = (WtcpErrorCode)channelIdErrors.get(channelId);
                    final boolean hasErrorCode = errorCode != null;
                    
                    // Only channels named in the response take this branch; the else branch below
                    // handles channels the server left out.
                    if (hasErrorCode) {
                        if (errorCode.isOK()) {
                            boolean alreadyOn;
                            
                            switch (opCode) {
                            case WtcpConstants.WtcpOpCode.CHANNEL_SET_ACTIVE:

                                // Mute by default if auto-mute is set
                                if (autoMuteChannels) {
                                    // Auto-mute ids gather under the CHANNEL_MUTE key and are sent
                                    // after the lock is released, as one mute request per
                                    // response.
                                    WtcpChannelIdList autoOpChannelIds = (WtcpChannelIdList)allAutoOpChannelIds.get(WtcpConstants.WtcpOpCode.CHANNEL_MUTE);
                                    if (autoOpChannelIds == null) {
                                        autoOpChannelIds = new WtcpChannelIdList();
                                    }
                                    autoOpChannelIds.addElement(channelId);
                                    // The put is needed when the list was just created, since it
                                    // is not yet in the map.
                                    allAutoOpChannelIds.put(WtcpConstants.WtcpOpCode.CHANNEL_MUTE, autoOpChannelIds);
                                }
    
                                // The result of setOn(true) is kept as alreadyOn and
                                // onChannelActivated fires only when it is false; every OK channel
                                // is still queued for auto-mute whether or not the callback fires.
                                alreadyOn = channel.mActive.setOn(true);
                                if (!alreadyOn && listener != null) {
                                    listener.onChannelActivated(client, opType, transactionId, channel);
                                }
                                break;
                                
                            case WtcpConstants.WtcpOpCode.CHANNEL_PUSH_TO_TALK:
                                // An OK push-to-talk entry means talk started only if the latest
                                // talk request still wants this channel on; otherwise a channel
                                // marked turning off is settled as off and reported stopped with
                                // the OK code, and a channel in neither state is left as is.
                                boolean isLatestChannelOperationOningOrOn = mChannelsPttOningOrOn.contains(channelId);
                                if (isLatestChannelOperationOningOrOn) {
                                    alreadyOn = channel.mPtt.setOn(true);
                                    if (!alreadyOn && listener != null) {
                                        listener.onChannelTalkStarted(client, opType, transactionId, channel);
                                    }
                                }
                                else {
                                    if (channel.mPtt.isOffing()) {
                                        channel.mPtt.setOn(false);
                                        if (listener != null) {
                                            listener.onChannelTalkStopped(client, opType, transactionId, channel, errorCode);
                                        }
                                    }
                                }
                                break;
                            
                            case WtcpConstants.WtcpOpCode.CHANNEL_MUTE:
                                alreadyOn = channel.mMute.setOn(true);
                                if (!alreadyOn && listener != null) {
                                    listener.onChannelMuteOn(client, opType, transactionId, channel);
                                }
                                break;
                            }
                        } else {
                            // A non-OK code always forces the feature off and reports it with that
                            // code, even if the channel was not turning on or on.
                            switch (controlHeader.getOpCode()) {
                            case WtcpConstants.WtcpOpCode.CHANNEL_SET_ACTIVE:
                                // Losing activation also drops the channel from the push-to-talk
                                // list, so isTalkingOnAnyChannel stops counting it.
                                mChannelsPttOningOrOn.removeElement(channelId);
                                channel.mActive.setOn(false);
                                if (listener != null) {
                                    listener.onChannelDeactivated(client, opType, transactionId, channel, errorCode);
                                }
                                break;
                                
                            case WtcpConstants.WtcpOpCode.CHANNEL_PUSH_TO_TALK:
                                mChannelsPttOningOrOn.removeElement(channelId);
                                channel.mPtt.setOn(false);
                                if (listener != null) {
                                    listener.onChannelTalkStopped(client, opType, transactionId, channel, errorCode);
                                }
                                break;
                                
                            case WtcpConstants.WtcpOpCode.CHANNEL_MUTE:
                                channel.mMute.setOn(false);
                                if (listener != null) {
                                    listener.onChannelMuteOff(client, opType, transactionId, channel, errorCode);
                                }
                                break;
                                
                            default:
                            }
                        }
                    }
                    else {
                        // A channel absent from the response is switched off only if it was
                        // turning on or on and either was already marked turning off or the
                        // message is unsolicited; a channel still turning on in a solicited reply
                        // keeps its pending state.
                        switch (opCode) {
                        case WtcpConstants.WtcpOpCode.CHANNEL_SET_ACTIVE:
                            if (channel.mActive.isOningOrOn()) {
                                if (channel.mActive.isOffing() || isUnsolicited) {
                                    channel.mActive.setOn(false);
                                    mChannelsPttOningOrOn.removeElement(channelId);
                                    if (listener != null) {
                                        listener.onChannelDeactivated(client, opType, transactionId, channel, WtcpErrorCode.OK);
                                    }
                                }
                            }
                            break;
                            
                        case WtcpConstants.WtcpOpCode.CHANNEL_PUSH_TO_TALK:
                            if (channel.mPtt.isOningOrOn()) {
                                if (channel.mPtt.isOffing() || isUnsolicited) {
                                    channel.mPtt.setOn(false);
                                    mChannelsPttOningOrOn.removeElement(channelId);
                                    if (listener != null) {
                                        listener.onChannelTalkStopped(client, opType, transactionId, channel, WtcpErrorCode.OK);
                                    }
                                }
                            }
                            break;
                            
                        case WtcpConstants.WtcpOpCode.CHANNEL_MUTE:
                            if (channel.mMute.isOningOrOn()) {
                                if (channel.mMute.isOffing() || isUnsolicited) {
                                    channel.mMute.setOn(false);
                                    if (listener != null) {
                                        listener.onChannelMuteOff(client, opType, transactionId, channel, WtcpErrorCode.OK);
                                    }
                                }
                            }
                            break;
                            
                        default:
                        }
                    }
                }
            }
            
            // Follow-up requests run after the synchronized block; doChannelOperationRequest takes
            // the same monitor again.
            WtcIntegerObjectMapPlatform allAutoOpTransactionIds = null;
            if (allAutoOpChannelIds.size() > 0){
                allAutoOpTransactionIds = new WtcIntegerObjectMapPlatform();
                for (Enumeration en=allAutoOpChannelIds.keys(); en.hasMoreElements(); ) {
                    final int opCode = ((Integer)en.nextElement()).intValue();
                    WtcpChannelIdList channelIds = (WtcpChannelIdList)allAutoOpChannelIds.get(opCode);
                    switch (opCode) {
                    case WtcpConstants.WtcpOpCode.CHANNEL_MUTE:
                        // ON merges the auto-mute ids with channels already muted or turning
                        // muted, so existing mutes are kept; if channel 4 is muted and channel 5
                        // just became active, the request sent is [4, 5] in map order.
                        Integer transactionId = doChannelOperationRequest(channelIds, opCode, ChannelOperationType.ON);
                        allAutoOpTransactionIds.put(opCode, transactionId);
                        break;
                    default:
                    }
                }
            }
            
            // Values are the transaction ids returned by doChannelOperationRequest, which may
            // themselves be null.
            return allAutoOpTransactionIds;
        }
        finally {
            WtcLog.debug(TAG, "-onChannelOperation: controlHeader="+controlHeader+", channelIdErrors="+channelIdErrors);
        }
    }
    
    /**
     * Obtains a channel property from the server.
     * 
     * Equivalent to calling getChannelProperties(channelId, new String[]{ key }); a null or empty key requests all properties.
     * 
     * @param key The property key
     * 
     * @return The transaction ID corresponding to this get channel properties request
     */
    public Integer getChannelProperty(WtcInt32 channelId, String key) {
        return getChannelProperties(channelId, WtcString.isNullOrEmpty(key) ? null : new String[]{ key });
    }
    
    /**
     * A single "*" key asks the server for every property; getChannelProperties substitutes it for
     * a null key array.
     */
    public static final String[] CHANNEL_PROPERTIES_ALL = new String[] { "*" };
    
    /**
     * Obtains channel properties from the server.
     * 
     * @param keys The keys for the properties. If <code>keys == null</code> all properties are requested.
     * 
     * @return The transaction ID corresponding to this get channel properties request
     */
    public Integer getChannelProperties(WtcInt32 channelId, String[] keys) {
        if (keys == null) {
            keys = CHANNEL_PROPERTIES_ALL;
        }
        return getChannelProperties(channelId, new WtcpStringList(keys));
    }

    /**
     * Obtains channel properties from the Wtc server.
     * 
     * getChannelProperties(channelId, new String[]{ "*" }) can be used to obtain all properties from the channel.
     * getChannelProperty(channelId, key) can be used to obtain just one channel property.
     * 
     * @param keys The keys for the properties
     * 
     * @return The transaction ID corresponding to this get channel properties request
     */
    public Integer getChannelProperties(WtcInt32 channelId, WtcpStringList keys) {
        return mClient.channelPropertiesGet(channelId, keys);
    }
    
    /**
     * Sets a channel property to the server.
     *
     * @param key the key
     * @param value the value
     * 
     * @return The transaction ID corresponding to this set channel properties request
     */
    public Integer setChannelProperty(WtcInt32 channelId, String key, String value) {
        // An empty key is rejected here, while a null or empty value is sent as an empty string
        // instead.
        if (WtcString.isNullOrEmpty(key)) {
            throw new IllegalArgumentException("key cannot be null or empty");
        }
        
        if (WtcString.isNullOrEmpty(value)) {
            value = "";
        }
        
        // The single pair is wrapped in a key-value list so both setters share
        // setChannelProperties.
        WtcpKeyValueList properties = new WtcpKeyValueList();
        properties.put(key, value);
        
        return setChannelProperties(channelId, properties);
    }

    /**
     * Sets channel properties to the Wtc server.
     * 
     * @param properties the properties to be set on the server
     * 
     * @return The transaction ID corresponding to this set channel properties request
     */
    public Integer setChannelProperties(WtcInt32 channelId, WtcpKeyValueList properties) {
        return mClient.channelPropertiesSet(channelId, properties);
    }
    
    /**
     * Handles a successful property read: the channel is looked up by int id, its stored
     * properties are updated from keyValues, and only then is the listener told.
     */
    public void onChannelPropertiesGet(
            WtcClient client,
            WtcClientListener listener, 
            WtcpControlHeader controlHeader, 
            int channelId, 
            WtcpKeyValueList keyValues) {
        
        WtcLog.debug(TAG, "onChannelPropertiesGet: controlHeader="+controlHeader+", channelId="+channelId+", keyValues="+keyValues);
        
        WtcClientChannel channel = getChannel(channelId);
        channel.updateProperties(keyValues);
        
        if (listener != null) {
            listener.onChannelPropertiesGet(client, controlHeader.getOpType(), controlHeader.transactionId, channel, keyValues);
        }
    }
    
    /**
     * Error form of the property read callback, chosen by the WtcpErrorCode parameter; it leaves
     * the channel's properties unchanged and passes on the channel from getChannel, which is null
     * for an unknown id.
     */
    public void onChannelPropertiesGet(
            WtcClient client,
            WtcClientListener listener, 
            WtcpControlHeader controlHeader, 
            int channelId, 
            WtcpErrorCode errorCode) {
        
        WtcLog.debug(TAG, "onChannelPropertiesGetError: channelId="+channelId+", errorCode="+errorCode);
        
        WtcClientChannel channel = getChannel(channelId);
        if (listener != null) {
            listener.onChannelPropertiesGetError(client, controlHeader.getOpType(), controlHeader.transactionId, channel, errorCode);
        }
    }
    
    /**
     * Reports the outcome of a property write without touching the channel's stored properties;
     * the error code is passed through as received.
     */
    public void onChannelPropertiesSet(
            WtcClient client,
            WtcClientListener listener, 
            WtcpControlHeader controlHeader, 
            int channelId, 
            WtcpErrorCode errorCode) {
        
        WtcLog.debug(TAG, "onChannelPropertiesSet: channelId="+channelId+", errorCode="+errorCode);

        WtcClientChannel channel = getChannel(channelId);
        if (listener != null) {
            listener.onChannelPropertiesSet(client, controlHeader.getOpType(), controlHeader.transactionId, channel, errorCode);
        }
    }
    
    /**
     * Asks the client for the channel's activity and returns its transaction id.
     */
    public Integer getChannelActivity(int channelId) {
        return mClient.channelGetActivity(channelId);
    }

    public void onChannelActivity(
            WtcClient client,
            WtcClientListener listener, 
            WtcpControlHeader controlHeader, 
            WtcpChannelActivity channelActivity) {
        
        int channelId = channelActivity.channelId;
        WtcClientChannel channel = getChannel(channelId);
        // The channel's flags, endpoint count and endpoints are updated before either listener
        // form is called.
        channel.updateActivity(channelActivity.channelFlags, channelActivity.endpointCount, channelActivity.activityEndpoints);

        // Fall back to the flags/endpoints callback if the listener did not handle the activity object
        if (listener != null && 
            !listener.onChannelActivity(client, controlHeader.getOpType(), controlHeader.transactionId, channel, channelActivity)) {
            listener.onChannelActivity(client, controlHeader.getOpType(), controlHeader.transactionId, channel, channelActivity.channelFlags, channelActivity.activityEndpoints);
        }
    }
    
    /**
     * Failure form: no channel is looked up, and the listener gets only the error code with the
     * header's op type and transaction id.
     */
    public void onChannelActivity(
            WtcClient client,
            WtcClientListener listener, 
            WtcpControlHeader controlHeader, 
            WtcpErrorCode errorCode) {

        WtcLog.warn(TAG, "onChannelActivity: controlHeader="+controlHeader+", errorCode="+errorCode);

        if (listener != null) {
            listener.onChannelActivityError(client, controlHeader.getOpType(), controlHeader.transactionId, errorCode);
        }
    }

    /**
     * Applies a server notice that a channel was added or removed, then forwards it to the
     * listener; the listener is told for any change value, including ones that match neither case.
     */
    public void onChannelChange(WtcClient client, WtcClientListener listener, WtcpControlHeader controlHeader, boolean reconnect, int change, int channelId) {
        final WtcInt32 channelKey = WtcInt32.valueOf(channelId, true);

        switch (change) {
        case WtcpConstants.WtcpChannelChange.ADDED: // channel added
            // An added channel gets a placeholder name built from its id, and 0 is passed as the
            // second WtcpChannelInfo constructor argument.
            String name = "channelId" + channelId;
            WtcpChannelInfo channelInfo = new WtcpChannelInfo(channelId, 0, name);
            WtcClientChannel channel = new WtcClientChannel(this, channelInfo);
            synchronized (mChannelsAll) {
                // Hashtable.put replaces any channel already stored under the same id.
                mChannelsAll.put(channelKey, channel);
            }
            // The mute call is made after the lock is released.
            if (AUTO_MUTE_CHANNELS)
                channel.mute(true);
            break;

        case WtcpConstants.WtcpChannelChange.REMOVED: // channel removed
            synchronized (mChannelsAll) {
                mChannelsAll.remove(channelKey);
                // The id is also dropped from the push-to-talk list so isTalkingOnAnyChannel no
                // longer counts it.
                mChannelsPttOningOrOn.removeElement(channelKey);
            }
            break;
        }

        if (listener != null) {
            listener.onChannelChange(client, controlHeader.getOpType(), controlHeader.transactionId, reconnect, change, channelId);
        }
    }
}
