/*
 * Stand-in for the Nova assistant service, which can't be had here: a small
 * HTTP server that answers each POST to /lite/api/txt with a plain text made
 * from the form fields the apps send (the question and how many lines of
 * history came with it). The apps reach it through http.proxyHost/proxyPort.
 */
package com.jaltalor.novalinx.stubs;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class NovaStandIn {

    /** The decoded history field of each request received, in order. */
    public final List<String> histories = Collections.synchronizedList(new ArrayList<String>());

    public final HttpServer server;

    public NovaStandIn(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/lite/api/txt", this::answer);
        server.start();
    }

    private void answer(HttpExchange ex) throws java.io.IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[512];
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        String q = "", h = "";
        for (String field : body.toString("UTF-8").split("&")) {
            int eq = field.indexOf('=');
            if (eq < 0) continue;
            String value = URLDecoder.decode(field.substring(eq + 1), "UTF-8");
            if (field.startsWith("q=")) q = value;
            if (field.startsWith("h=")) h = value;
        }
        histories.add(h);
        int lines = h.isEmpty() ? 0 : h.split("\n").length;
        byte[] reply = ("Nova stand-in: you asked \"" + q + "\" after " + lines + " earlier lines")
                .getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, reply.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        new NovaStandIn(port);
        System.out.println("Nova stand-in listening on http://localhost:" + port + "/lite/api/txt");
    }
}
