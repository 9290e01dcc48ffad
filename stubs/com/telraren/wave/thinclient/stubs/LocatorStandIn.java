package com.telraren.wave.thinclient.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.telraren.wave.thinclient.logging.WtcLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the proxy locator, the http server that tells clients which proxies to use, which
 * can't be had here: on 127.0.0.1 it answers a locator query (any path) with the ServerResponse
 * XML that WtcLocator parses, naming the proxy stand-in's address and a software-version-check URL
 * on itself (/version), which answers from the settings' update.* entries.
 */
public class LocatorStandIn {
    private static final String TAG = WtcLog.TAG(LocatorStandIn.class);

    private final ProxyStandIn proxy;
    private HttpServer server;

    public LocatorStandIn(ProxyStandIn proxy) {
        this.proxy = proxy;
    }

    /** Port 0 takes any free port; getPort() tells which. */
    public LocatorStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUri() {
        return "http://127.0.0.1:" + getPort() + "/locate";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        WtcLog.info(TAG, "GET " + uri);
        Map<String, String> query = new HashMap<>();
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
            }
        }
        String xml = "/version".equals(uri.getPath()) ? versionCheck(query.get("pc"))
                : "<ServerResponse Error=\"0\"><ProxyInfo SoftwareVersionCheckURL=\"http://127.0.0.1:" + getPort() + "/version\">"
                + "<Address Host=\"127.0.0.1\" Port=\"" + proxy.getPort() + "\"/></ProxyInfo></ServerResponse>";
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Error 3 (unknown package code) for a package code the settings do not name. */
    private String versionCheck(String packageCode) {
        Properties settings = proxy.settings.raw;
        String prefix = "update." + packageCode + ".";
        String version = settings.getProperty(prefix + "version");
        if (version == null) {
            return "<ServerResponse Error=\"3\"/>";
        }
        return "<ServerResponse Error=\"0\"><SoftwareVersionInfo CurrVersion=\"" + version + "\" InstallLocationURI=\""
                + settings.getProperty(prefix + "uri", "") + "\" ForceSoftwareUpdate=\"" + settings.getProperty(prefix + "force", "N") + "\"/></ServerResponse>";
    }
}
