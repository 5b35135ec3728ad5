/*
 * Runs a local HTTPS server that takes the Facebook SDK's Graph requests, records each request's
 * path and decoded body in posts, and answers every one with the same small JSON object. The
 * constructor builds a TLS context from a PKCS12 classpath resource, starts the server on a free
 * loopback port, makes that context the HttpsURLConnection default and points the SDK's domain at
 * the port. stop puts the domain back and shuts the server down.
 */
package com.evratia.horoscopes;

import com.facebook.Settings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Facebook's Graph API can't be reached here: this stands in for it over HTTPS on 127.0.0.1 (the
 * SDK's domain setting points at it), recording every post.
 */
class GraphServer implements HttpHandler {
    /**
     * Synchronized because handle appends on the server's thread while tests read from theirs; a
     * body "a=b%20c" posted to /me/x is stored as "/me/x a=b c".
     */
    final List<String> posts = Collections.synchronizedList(new ArrayList<String>());
    private final HttpsServer server;

    GraphServer() throws Exception {
        char[] password = "graphpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(GraphServer.class.getResourceAsStream("/graph.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore is the trust store, so clients using this context accept the server's
        // own certificate.
        trust.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Port 0 lets the system pick a free port, which getAddress() reports once bound.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // "https://graph." + domain: the part before "@" is a user name, so the host is 127.0.0.1
        Settings.setFacebookDomain("facebook@127.0.0.1:" + server.getAddress().getPort());
    }

    void stop() {
        Settings.setFacebookDomain("facebook.com");
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        InputStream in = exchange.getRequestBody();
        // Compressed bodies are inflated before reading; any other encoding is read as sent.
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            body.write(b);
        }
        // URLDecoder also turns "+" into a space, so a literal plus in a value is recorded as a
        // space.
        posts.add(path + " " + URLDecoder.decode(body.toString("UTF-8"), "UTF-8"));
        byte[] bytes = "{\"id\":\"1\"}".getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // A fixed length is declared, so it must match the bytes written below; closing the stream
        // ends the exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
