package com.telraren.wave.thinclient.stubs;

import static com.telraren.wave.thinclient.stubs.ProxySession.errorCode;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpErrorCodes;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpOpCode;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpStringList;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcInt16;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcInt8;
import com.telraren.wave.thinclient.util.WtcString;

import java.util.TimerTask;
import java.util.UUID;

/**
 * The session part of the proxy stand-in (ProxyStandIn): SessionOpen, SessionClose,
 * SetCredentials, and pings both ways.
 */
public class SessionOps {
    private static final String TAG = WtcLog.TAG(SessionOps.class);

    private final ProxySettings settings;

    SessionOps(ProxyStandIn proxy) {
        settings = proxy.settings;
        proxy.on(WtcpOpCode.SESSION_OPEN, this::open);
        proxy.on(WtcpOpCode.SESSION_CLOSE, (s, h, in) -> {
            s.reply(h, errorCode(WtcpErrorCodes.OK));
            s.finish();
        });
        proxy.on(WtcpOpCode.SET_CREDENTIALS, this::setCredentials);
        proxy.on(WtcpOpCode.PING, (s, h, in) -> s.reply(h, new WtcInt16(in.readInt16())));
    }

    /** A new session; the proxy's ping requests then go out twice per session timeout. */
    private void open(final ProxySession s, WtcpControlHeader h, IWtcMemoryStream in) {
        byte codec = in.readInt8(), scale = in.readInt8(), timeoutSeconds = in.readInt8();
        String description = in.readString();
        String sessionId = UUID.randomUUID().toString();
        WtcLog.info(TAG, s + " SessionOpen " + sessionId + ": codec=" + codec + ", scale=" + scale + ", timeout=" + timeoutSeconds + "s, " + WtcString.quote(description));
        s.reply(h, sessionId, WtcInt32.valueOf((int) (System.currentTimeMillis() / 1000), false), settings.version);
        long intervalMs = timeoutSeconds * 1000L / 2;
        s.timer.schedule(new TimerTask() {
            private short pingId;

            public void run() {
                if (s.pinging) {
                    s.request(WtcpOpCode.PING, new WtcInt16(++pingId));
                }
            }
        }, intervalMs, intervalMs);
    }

    /** The licence is only logged: the stand-in makes no licence decision. */
    private void setCredentials(ProxySession s, WtcpControlHeader h, IWtcMemoryStream in) {
        String username = in.readString(), password = in.readString(), license = in.readString(), profileId = in.readString();
        WtcLog.info(TAG, s + " SetCredentials " + WtcString.quote(username) + ", profile " + WtcString.quote(profileId) + ", license " + WtcString.quote(license));
        ProxySettings.User user = settings.users.get(username);
        WtcpProfileInfoList profiles = new WtcpProfileInfoList();
        if (user == null || !user.password.equals(password)) {
            if (user != null) {
                profiles = profiles(user);
            }
            s.error(h, errorCode(WtcpErrorCodes.INVALID_CREDENTIALS), profiles);
            return;
        }
        int index = profileId.isEmpty() ? 0 : user.profiles.indexOf(profileId);
        if (index < 0) {
            s.error(h, errorCode(WtcpErrorCodes.NOT_FOUND), profiles(user));
            return;
        }
        s.user = user;
        s.profile = settings.profiles.get(user.profiles.get(index));
        s.activeChannels.clear();
        s.mutedChannels.clear();
        WtcpChannelInfoList channels = new WtcpChannelInfoList();
        for (int id : s.profile.channels) {
            ProxySettings.Channel c = settings.channels.get(id);
            channels.addElement(new WtcpChannelInfo(c.id, c.flags, c.name));
        }
        s.reply(h, user.endpointId, new WtcInt8((byte) index), profiles(user), channels, new WtcpStringList(user.lines.toArray(new String[0])));
    }

    private WtcpProfileInfoList profiles(ProxySettings.User user) {
        WtcpProfileInfoList profiles = new WtcpProfileInfoList();
        for (String id : user.profiles) {
            profiles.addElement(new WtcpProfileInfo(id, settings.profiles.get(id).name));
        }
        return profiles;
    }
}
