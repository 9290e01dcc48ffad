package com.telraren.wave.thinclient.stubs;

import static com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpErrorCodes.BUSY;
import static com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpErrorCodes.NOT_ALLOWED;
import static com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpErrorCodes.NOT_FOUND;
import static com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpErrorCodes.OK;
import static com.telraren.wave.thinclient.stubs.ProxySession.errorCode;

import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpChannelChange;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpOpCode;
import com.telraren.wave.thinclient.protocol.WtcpMessage;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelIdErrorDictionary;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.telraren.wave.thinclient.protocol.types.WtcpStringList;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcInt16;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcInt8;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The channel part of the proxy stand-in (ProxyStandIn). A session knows its profile's channels;
 * any other id gets NOT_FOUND. ChannelSetActive and ChannelMute name the full set a session wants
 * active or muted. ChannelPushToTalk names the full set it wants to talk on: an active channel's
 * floor goes to one talker at a time (BUSY for a second one, NOT_ALLOWED for an inactive channel)
 * and is freed when left out; each floor taken or freed goes as unsolicited ChannelActivity to the
 * other sessions with the channel active, and a talker's media to those that have not muted it.
 * ChannelActivity and ChannelPropertiesGet/Set answer from the channel's flags and properties,
 * seeded from the settings. addChannel/removeChannel change a profile as an administrator would.
 */
public class ChannelOps {
    private final ProxyStandIn proxy;
    /** Channel id to the session that holds its floor. */
    private final Map<Integer, ProxySession> floors = new HashMap<>();

    ChannelOps(ProxyStandIn proxy) {
        this.proxy = proxy;
        proxy.on(WtcpOpCode.CHANNEL_SET_ACTIVE, (s, h, in) -> set(s, h, new WtcpChannelIdList(in), s.activeChannels));
        proxy.on(WtcpOpCode.CHANNEL_MUTE, (s, h, in) -> set(s, h, new WtcpChannelIdList(in), s.mutedChannels));
        proxy.on(WtcpOpCode.CHANNEL_PUSH_TO_TALK, this::talk);
        proxy.on(WtcpOpCode.CHANNEL_ACTIVITY, (s, h, in) -> {
            int id = in.readInt32();
            if (known(s, id)) {
                s.reply(h, activity(id));
            } else {
                s.error(h, errorCode(NOT_FOUND));
            }
        });
        proxy.on(WtcpOpCode.CHANNEL_PROPERTIES_GET, (s, h, in) -> {
            int id = in.readInt32();
            WtcpStringList keys = new WtcpStringList(in);
            if (!known(s, id)) {
                s.error(h, int32(id), errorCode(NOT_FOUND));
                return;
            }
            WtcpKeyValueList result = new WtcpKeyValueList();
            Map<String, String> properties = proxy.settings.channels.get(id).properties;
            synchronized (properties) {
                for (Map.Entry<String, String> e : properties.entrySet()) {
                    if (keys.contains("*") || keys.contains(e.getKey())) {
                        result.put(e.getKey(), e.getValue());
                    }
                }
            }
            s.reply(h, int32(id), result);
        });
        proxy.on(WtcpOpCode.CHANNEL_PROPERTIES_SET, (s, h, in) -> {
            int id = in.readInt32();
            WtcpKeyValueList values = new WtcpKeyValueList(in);
            if (!known(s, id)) {
                s.error(h, int32(id), errorCode(NOT_FOUND));
                return;
            }
            Map<String, String> properties = proxy.settings.channels.get(id).properties;
            synchronized (properties) {
                properties.putAll(values);
            }
            s.reply(h, int32(id), errorCode(OK));
        });
    }

    private static WtcInt32 int32(int value) {
        return WtcInt32.valueOf(value, false);
    }

    private synchronized boolean known(ProxySession s, int id) {
        return s.profile != null && s.profile.channels.contains(id);
    }

    /**
     * The profile's channels among ids become the session's set; the reply has one error code per
     * id and goes out before media() sees the new set.
     */
    private synchronized void set(ProxySession s, WtcpControlHeader h, WtcpChannelIdList ids, Set<Integer> set) {
        WtcpChannelIdErrorDictionary result = new WtcpChannelIdErrorDictionary();
        set.clear();
        for (Object o : ids) {
            WtcInt32 id = (WtcInt32) o;
            boolean ok = known(s, id.value);
            if (ok) {
                set.add(id.value);
            }
            result.put(id, new WtcpErrorCode(ok ? OK : NOT_FOUND));
        }
        s.reply(h, result);
    }

    private synchronized void talk(ProxySession s, WtcpControlHeader h, IWtcMemoryStream in) {
        WtcpChannelIdList ids = new WtcpChannelIdList(in);
        WtcpChannelIdErrorDictionary result = new WtcpChannelIdErrorDictionary();
        Set<Integer> changed = new LinkedHashSet<>();
        for (Integer id : new ArrayList<>(floors.keySet())) {
            if (floors.get(id) == s && !ids.contains(int32(id))) {
                floors.remove(id);
                changed.add(id);
            }
        }
        for (Object o : ids) {
            WtcInt32 id = (WtcInt32) o;
            ProxySession talker = floors.get(id.value);
            int code = !known(s, id.value) ? NOT_FOUND : !s.activeChannels.contains(id.value) ? NOT_ALLOWED
                    : talker != null && talker != s && proxy.sessions.contains(talker) ? BUSY : OK;
            if (code == OK && floors.put(id.value, s) != s) {
                changed.add(id.value);
            }
            result.put(id, new WtcpErrorCode(code));
        }
        s.reply(h, result);
        for (int id : changed) {
            for (ProxySession other : proxy.sessions) {
                if (other != s && other.activeChannels.contains(id)) {
                    other.unsolicited(WtcpOpCode.CHANNEL_ACTIVITY, activity(id));
                }
            }
        }
    }

    /** The channel's flags, how many sessions have it active, and its talker if any. */
    private synchronized Object[] activity(int id) {
        short count = 0;
        for (ProxySession s : proxy.sessions) {
            count += s.activeChannels.contains(id) ? 1 : 0;
        }
        WtcpEndpointInfoList talkers = new WtcpEndpointInfoList();
        ProxySession talker = floors.get(id);
        if (talker != null) {
            talkers.addElement(new WtcpEndpointInfo(talker.user.endpointId, 0, talker.user.name));
        }
        return new Object[] { int32(id), new WtcInt16((short) proxy.settings.channels.get(id).flags), new WtcInt16(count), talkers };
    }

    /** Relays a talker's media (stream at the payload) once to each listener. */
    synchronized void media(ProxySession from, WtcpMessage message) {
        Set<ProxySession> to = new LinkedHashSet<>();
        for (Map.Entry<Integer, ProxySession> e : floors.entrySet()) {
            for (ProxySession s : proxy.sessions) {
                if (e.getValue() == from && s != from && s.activeChannels.contains(e.getKey()) && !s.mutedChannels.contains(e.getKey())) {
                    to.add(s);
                }
            }
        }
        IWtcMemoryStream stream = message.stream;
        for (ProxySession s : to) {
            s.media(stream.getBuffer(), stream.getPosition(), stream.getLength() - stream.getPosition());
        }
    }

    /** Adds a channel (a new one takes that name) to a profile and tells the profile's sessions. */
    public synchronized void addChannel(String profileId, int id, String name) {
        ProxySettings.Channel c = proxy.settings.channels.get(id);
        if (c == null) {
            c = new ProxySettings.Channel();
            c.id = id;
            c.name = name;
            c.properties = new TreeMap<>();
            proxy.settings.channels.put(id, c);
        }
        proxy.settings.profiles.get(profileId).channels.add(id);
        change(profileId, WtcpChannelChange.ADDED, id);
    }

    /** Takes a channel from a profile: its sessions leave it and are told. */
    public synchronized void removeChannel(String profileId, int id) {
        proxy.settings.profiles.get(profileId).channels.remove((Integer) id);
        for (ProxySession s : proxy.sessions) {
            if (s.profile != null && s.profile.id.equals(profileId)) {
                s.activeChannels.remove(id);
                s.mutedChannels.remove(id);
                floors.remove(id, s);
            }
        }
        change(profileId, WtcpChannelChange.REMOVED, id);
    }

    private void change(String profileId, int change, int id) {
        for (ProxySession s : proxy.sessions) {
            if (s.profile != null && s.profile.id.equals(profileId)) {
                s.unsolicited(WtcpOpCode.CHANNEL_CHANGE, new WtcInt8((byte) 0), new WtcInt8((byte) change), int32(id));
            }
        }
    }
}
