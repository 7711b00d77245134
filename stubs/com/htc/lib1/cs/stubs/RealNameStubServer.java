// Stands in for the real-name (phone number) registration service on loopback: it issues SMS
// verification codes for China mobile numbers and verifies them, printing each SMS it would send.
package com.htc.lib1.cs.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class RealNameStubServer {
    private static final String API = "/RCN/SS/api/real-name-service/v1/";
    /** The body code of a rejected auth key (status 401). */
    private static final int CODE_AUTH_KEY_REJECTED = 9987;

    private final HttpServer mServer;
    private final Set<String> mAuthKeys;
    private final Gson mGson = new Gson();
    private final SecureRandom mRandom = new SecureRandom();
    /** National number to the code of the last SMS sent to it. */
    private final Map<String, String> mSentCodes = new HashMap<>();
    private final Map<String, Pending> mPending = new HashMap<>();
    private final Set<String> mVerifiedNumbers = new HashSet<>();
    private int mCodeLifetimeSeconds = 300;

    private static class Pending {
        String number;
        String code;
        long expiresAt;
    }

    private RealNameStubServer(HttpServer server, String... authKeys) {
        mServer = server;
        mAuthKeys = new HashSet<>(Arrays.asList(authKeys));
    }

    public static RealNameStubServer start(int port, String... acceptedAuthKeys) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final RealNameStubServer stub = new RealNameStubServer(server, acceptedAuthKeys);
        server.createContext(API, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                stub.handle(exchange);
            }
        });
        server.start();
        return stub;
    }

    public String getBaseUri() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + mServer.getAddress().getPort() + "/RCN/SS/";
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized String getSentCode(String phoneNumber) {
        return mSentCodes.get(phoneNumber);
    }

    public synchronized void setCodeLifetimeSeconds(int seconds) {
        mCodeLifetimeSeconds = seconds;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(API.length());
        String authKey = exchange.getRequestHeaders().getFirst("AuthKey");
        JsonObject reply;
        int status = 200;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            reply = error(status, "method not allowed");
        } else if (!mAuthKeys.contains(authKey)) {
            status = 401;
            reply = error(CODE_AUTH_KEY_REJECTED, "auth key rejected");
        } else {
            JsonObject body = mGson.fromJson(
                    new InputStreamReader(exchange.getRequestBody(), "UTF-8"), JsonObject.class);
            if ("registration".equals(path)) {
                reply = register(body);
            } else if ("verify".equals(path)) {
                reply = verify(body, authKey);
            } else {
                status = 404;
                reply = error(status, "not found");
            }
            if (reply.has("status")) {
                status = reply.remove("status").getAsInt();
            }
        }
        byte[] bytes = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JsonObject register(JsonObject body) {
        String dialIn = string(body, "country_dial_in_code");
        String number = string(body, "phone_number");
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber parsed;
        try {
            parsed = util.parse("+" + dialIn + number, null);
        } catch (NumberParseException e) {
            return withStatus(400, error(4000, "phone number cannot be parsed"));
        }
        if (!util.isValidNumber(parsed)) {
            return withStatus(400, error(4000, "phone number is not valid"));
        }
        if (!util.isValidNumberForRegion(parsed, "CN")
                || util.getNumberType(parsed) != PhoneNumberUtil.PhoneNumberType.MOBILE) {
            return withStatus(451, error(1000, "phone number is not a China mobile number"));
        }
        String national = String.valueOf(parsed.getNationalNumber());
        if (mVerifiedNumbers.contains(national)) {
            return new JsonObject(); // already registered: no token
        }

        Pending pending = new Pending();
        pending.number = national;
        pending.code = String.format("%06d", mRandom.nextInt(1000000));
        pending.expiresAt = System.currentTimeMillis() + mCodeLifetimeSeconds * 1000L;
        String token = UUID.randomUUID().toString();
        mPending.put(token, pending);
        mSentCodes.put(national, pending.code);
        System.out.println("SMS to +86 " + national + ": your verification code is "
                + pending.code + ", valid for " + mCodeLifetimeSeconds + " seconds.");

        JsonObject reply = new JsonObject();
        reply.addProperty("token", token);
        reply.addProperty("expires_in", String.valueOf(mCodeLifetimeSeconds));
        return reply;
    }

    private JsonObject verify(JsonObject body, String authKey) {
        Pending pending = mPending.get(string(body, "token"));
        if (pending == null) {
            return withStatus(401, error(9985, "token cannot be decoded"));
        }
        if (mVerifiedNumbers.contains(pending.number)) {
            return error(4005, "phone number already registered");
        }
        if (System.currentTimeMillis() >= pending.expiresAt) {
            return withStatus(401, error(9986, "token expired"));
        }
        if (!pending.code.equals(string(body, "code"))) {
            return withStatus(400, error(4006, "verification code mismatched"));
        }
        mVerifiedNumbers.add(pending.number);
        JsonObject reply = new JsonObject();
        // The account is the one the auth key belongs to.
        reply.addProperty("account_id", UUID.nameUUIDFromBytes(authKey.getBytes()).toString());
        return reply;
    }

    private static String string(JsonObject body, String name) {
        return body != null && body.has(name) && !body.get(name).isJsonNull()
                ? body.get(name).getAsString() : "";
    }

    private static JsonObject error(int code, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        return reply;
    }

    private static JsonObject withStatus(int status, JsonObject reply) {
        reply.addProperty("status", status);
        return reply;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
        RealNameStubServer stub = start(port,
                args.length > 1 ? Arrays.copyOfRange(args, 1, args.length) : new String[0]);
        System.out.println("Real-name stub service at " + stub.getBaseUri());
    }
}
