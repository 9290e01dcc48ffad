package com.telraren.wave.thinclient.stubs;

import static com.telraren.wave.thinclient.stubs.ProxySession.errorCode;

import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpErrorCodes;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpOpCode;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.telraren.wave.thinclient.protocol.types.WtcpStringList;
import com.telraren.wave.thinclient.util.WtcInt16;
import com.telraren.wave.thinclient.util.WtcInt32;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The endpoint part of the proxy stand-in (ProxyStandIn): endpoint lookup, endpoint properties
 * (from the settings' user.<name>.property.<key>, then as set by each endpoint), the sessions'
 * property filters and the address book. The endpoints are the settings' users; a logged-in one
 * carries ONLINE, the flag WtcClient's lookups include by default.
 */
public class EndpointOps {
    public static final int ONLINE = 64;

    private final ProxyStandIn proxy;
    private final Map<String, Map<String, String>> properties = new ConcurrentHashMap<>();
    /** Per session, the property keys it wants to see (comma-separated filter; empty: all). */
    private final Map<ProxySession, List<String>> filters = new WeakHashMap<>();

    EndpointOps(ProxyStandIn proxy) {
        this.proxy = proxy;
        ProxySettings settings = proxy.settings;
        for (ProxySettings.User u : settings.users.values()) {
            properties.put(u.endpointId, settings.properties("user." + u.username + ".property."));
        }
        proxy.on(WtcpOpCode.ENDPOINT_LOOKUP, (s, h, in) -> {
            int channelId = in.readInt32(), include = in.readInt32(), exclude = in.readInt32(), pageSize = in.readInt8();
            short page = in.readInt16();
            String search = in.readString().toLowerCase();
            if (channelId != 0 && !settings.channels.containsKey(channelId)) {
                s.error(h, WtcInt32.valueOf(channelId, false), errorCode(WtcpErrorCodes.NOT_FOUND));
                return;
            }
            List<WtcpEndpointInfo> found = new ArrayList<>();
            for (ProxySettings.User u : settings.users.values()) {
                ProxySession session = session(u);
                int flags = session == null ? 0 : ONLINE;
                if ((channelId == 0 || session != null && session.activeChannels.contains(channelId))
                        && (flags & include) == include && (flags & exclude) == 0
                        && (u.name.toLowerCase().contains(search) || u.endpointId.toLowerCase().contains(search))) {
                    found.add(new WtcpEndpointInfo(u.endpointId, flags, u.name));
                }
            }
            int size = pageSize > 0 ? pageSize : Math.max(1, found.size());
            WtcpEndpointInfoList list = new WtcpEndpointInfoList();
            for (int i = page * size; i >= 0 && i < Math.min(found.size(), (page + 1) * size); i++) {
                list.addElement(found.get(i));
            }
            s.reply(h, WtcInt32.valueOf(channelId, false), new WtcInt16(page), new WtcInt16((short) ((found.size() + size - 1) / size)), list);
        });
        proxy.on(WtcpOpCode.ENDPOINT_PROPERTIES_GET, (s, h, in) -> {
            String id = in.readString();
            WtcpStringList keys = new WtcpStringList(in);
            Map<String, String> p = properties.get(id);
            if (p == null) {
                s.error(h, errorCode(WtcpErrorCodes.NOT_FOUND));
                return;
            }
            List<String> filter;
            synchronized (filters) {
                filter = filters.get(s);
            }
            WtcpKeyValueList result = new WtcpKeyValueList();
            synchronized (p) {
                for (Map.Entry<String, String> e : p.entrySet()) {
                    if ((keys.contains("*") || keys.contains(e.getKey())) && (filter == null || filter.contains(e.getKey()))) {
                        result.put(e.getKey(), e.getValue());
                    }
                }
            }
            s.reply(h, id, result);
        });
        proxy.on(WtcpOpCode.ENDPOINT_PROPERTIES_SET, (s, h, in) -> {
            WtcpKeyValueList set = new WtcpKeyValueList(in);
            if (s.user == null) {
                s.error(h, errorCode(WtcpErrorCodes.NOT_LOGGED_IN));
                return;
            }
            Map<String, String> p = properties.get(s.user.endpointId);
            synchronized (p) {
                p.putAll(set);
            }
            s.reply(h, errorCode(WtcpErrorCodes.OK));
        });
        proxy.on(WtcpOpCode.ENDPOINT_PROPERTY_FILTER_SET, (s, h, in) -> {
            in.readInt32(); // mode: WtcClient always sends 1
            String filter = in.readString();
            synchronized (filters) {
                filters.put(s, filter.isEmpty() ? null : Arrays.asList(filter.split(",")));
            }
            s.reply(h, errorCode(WtcpErrorCodes.OK));
        });
        proxy.on(WtcpOpCode.ADDRESS_BOOK, (s, h, in) -> {
            short version = in.readInt16();
            String filter = in.readString().toLowerCase();
            WtcpAddressBookInfoList list = new WtcpAddressBookInfoList();
            if (version != settings.addressBookVersion) {
                for (Map.Entry<String, String> e : settings.addressBook.entrySet()) {
                    if (e.getKey().contains(filter) || e.getValue().toLowerCase().contains(filter)) {
                        list.addElement(new WtcpAddressBookInfo(e.getKey(), e.getValue()));
                    }
                }
            }
            s.reply(h, new WtcInt16(settings.addressBookVersion), errorCode(WtcpErrorCodes.OK), list);
        });
    }

    private ProxySession session(ProxySettings.User u) {
        for (ProxySession s : proxy.sessions) {
            if (s.user == u) {
                return s;
            }
        }
        return null;
    }
}
