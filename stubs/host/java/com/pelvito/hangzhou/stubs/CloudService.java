// Test stand-in for the cloud service ApiService calls: a local HTTP server on 127.0.0.1 that keeps
// members, devices, points and measurements in memory.
package com.pelvito.hangzhou.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves every path under ApiService.API_BASE_URL. A refusal is a 4xx reply whose JSON body has an
 * "error" key (a 200 reply with that body once a test asks for refusals in success replies).
 * Device codes come from devices.txt on the classpath; points start at 0 and only setPoints gives a
 * device points.
 */
public class CloudService {

    /** Thrown by a handler to send a 4xx reply with an "error" body. */
    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private HttpServer server;
    private String baseUrl;

    /** email -> registration params, plus "device" while a device is bound. */
    private final Map<String, JSONObject> members = new HashMap<>();
    /** token -> email */
    private final Map<String, String> tokens = new HashMap<>();
    /** device code -> serial number */
    private final Map<String, String> serials = new HashMap<>();
    /** device code -> points left */
    private final Map<String, Integer> points = new HashMap<>();
    private final List<JSONObject> measurements = new ArrayList<>();
    private volatile boolean refusalsInSuccessReplies;

    /**
     * Loads devices.txt, starts listening on a free port of 127.0.0.1, sets the system property
     * api.base.url and returns that base URL, which ends in "/android/".
     */
    public synchronized String start() throws IOException {
        loadDevices();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/android/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/android/";
        System.setProperty("api.base.url", baseUrl);
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public synchronized void setPoints(String code, int n) {
        if (!serials.containsKey(code)) {
            throw new IllegalArgumentException("unknown device " + code);
        }
        points.put(code, n);
    }

    /** With true, each refusal comes back with status 200 and the same "error" body. */
    public void setRefusalsInSuccessReplies(boolean on) {
        refusalsInSuccessReplies = on;
    }

    public synchronized int getPoints(String code) {
        Integer n = points.get(code);
        return n == null ? 0 : n;
    }

    /** A copy of the member registered under email (its registration fields), or null. */
    public synchronized JSONObject getMember(String email) {
        try {
            return members.containsKey(email) ? new JSONObject(members.get(email).toString()) : null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies of the stored measurements: email, hw_code, measuretime, ACU_Data (array). */
    public synchronized List<JSONObject> getMeasurements() {
        List<JSONObject> copy = new ArrayList<>();
        for (JSONObject m : measurements) {
            try {
                copy.add(new JSONObject(m.toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return copy;
    }

    private void loadDevices() throws IOException {
        InputStream in = CloudService.class.getClassLoader().getResourceAsStream("devices.txt");
        if (in == null) {
            throw new IOException("devices.txt not found on the classpath");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+");
                serials.put(parts[0], parts.length > 1 ? parts[1] : parts[0]);
            }
        } finally {
            reader.close();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String path = exchange.getRequestURI().getPath().substring("/android/".length());
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new Refusal(405, "POST only");
            }
            JSONObject body;
            try {
                body = new JSONObject(readBody(exchange.getRequestBody()));
            } catch (JSONException e) {
                throw new Refusal(400, "body is not a JSON object");
            }
            synchronized (this) {
                reply = dispatch(path, body);
            }
        } catch (Refusal r) {
            status = refusalsInSuccessReplies ? 200 : r.status;
            reply = new JSONObject();
            try {
                reply.put("error", r.getMessage());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        byte[] bytes = reply.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), "UTF-8");
    }

    private JSONObject dispatch(String path, JSONObject body) throws Refusal, JSONException {
        if (path.equals("MemberShip/registration/")) {
            return register(body);
        } else if (path.equals("MemberShip/login/")) {
            return login(body);
        } else if (path.equals("MemberShip/RefreshInfo/")) {
            return userReply(member(body), body.getString("token"));
        } else if (path.equals("MemberShip/QRCodeCheck/")) {
            String code = device(body);
            return new JSONObject().put("hw_code", code).put("serial_number", serials.get(code));
        } else if (path.equals("MemberShip/BLEMatch/")) {
            return bind(body);
        } else if (path.equals("MemberShip/BLEUnMatchComplete/")) {
            return unbind(body);
        } else if (path.equals("ACU24P/StoreDataHWCode/")) {
            return storeData(body);
        } else if (path.equals("ACU24P/Report/")) {
            return report(body, member(body));
        } else if (path.equals("ACU24P/GuestReport/")) {
            member(body);
            return report(body, body);
        }
        throw new Refusal(404, "unknown path " + path);
    }

    private JSONObject register(JSONObject body) throws Refusal, JSONException {
        String email = body.optString("email", "");
        if (email.isEmpty() || body.optString("password", "").isEmpty()) {
            throw new Refusal(400, "email and password are required");
        }
        if (members.containsKey(email)) {
            throw new Refusal(409, "email already registered");
        }
        JSONObject member = new JSONObject();
        String[] keys = {"email", "password", "name", "phone", "address", "sex", "born_date",
                "referrals", "hw_code"};
        for (String key : keys) {
            member.put(key, body.optString(key, ""));
        }
        members.put(email, member);
        return new JSONObject().put("username", email);
    }

    private JSONObject login(JSONObject body) throws Refusal, JSONException {
        JSONObject member = members.get(body.optString("username", ""));
        if (member == null || !member.getString("password").equals(body.optString("password", ""))) {
            throw new Refusal(401, "wrong user name or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, member.getString("email"));
        return userReply(member, token);
    }

    /** The user record the app stores: username, name, sex, points, token, address, serial. */
    private JSONObject userReply(JSONObject member, String token) throws JSONException {
        String code = member.optString("device", "");
        return new JSONObject()
                .put("username", member.getString("email"))
                .put("name", member.getString("name"))
                .put("sex", member.getString("sex"))
                .put("points", code.isEmpty() ? 0 : getPoints(code))
                .put("token", token)
                .put("address", member.getString("address"))
                .put("serial", code.isEmpty() ? "" : serials.get(code));
    }

    /** The member of the request's token; an unknown or missing token is refused. */
    private JSONObject member(JSONObject body) throws Refusal {
        String email = tokens.get(body.optString("token", ""));
        if (email == null) {
            throw new Refusal(401, "unknown token");
        }
        return members.get(email);
    }

    /** The request's hw_code; an unknown code is refused. */
    private String device(JSONObject body) throws Refusal {
        String code = body.optString("hw_code", "");
        if (!serials.containsKey(code)) {
            throw new Refusal(404, "unknown device code");
        }
        return code;
    }

    private JSONObject bind(JSONObject body) throws Refusal, JSONException {
        JSONObject member = member(body);
        String code = device(body);
        for (JSONObject other : members.values()) {
            if (other != member && code.equals(other.optString("device"))) {
                throw new Refusal(409, "device is bound to another member");
            }
        }
        member.put("device", code);
        return new JSONObject().put("serial_number", serials.get(code)).put("points", getPoints(code));
    }

    private JSONObject unbind(JSONObject body) throws Refusal, JSONException {
        JSONObject member = member(body);
        String code = device(body);
        if (!code.equals(member.optString("device"))) {
            throw new Refusal(409, "device is not bound to this member");
        }
        member.remove("device");
        return new JSONObject().put("hw_code", code);
    }

    private JSONObject storeData(JSONObject body) throws Refusal, JSONException {
        JSONObject member = member(body);
        String code = device(body);
        if (!code.equals(member.optString("device"))) {
            throw new Refusal(403, "device is not bound to this member");
        }
        JSONArray values = values(body);
        int left = getPoints(code);
        if (left <= 0) {
            throw new Refusal(403, "no points left");
        }
        points.put(code, left - 1);
        measurements.add(new JSONObject()
                .put("email", member.getString("email"))
                .put("hw_code", code)
                .put("measuretime", body.optString("measuretime", ""))
                .put("ACU_Data", values));
        return new JSONObject().put("hw_code", code).put("points", left - 1);
    }

    /** ACU_Data is sent as the text of a JSON number array. */
    private static JSONArray values(JSONObject body) throws Refusal {
        try {
            JSONArray values = new JSONArray(body.optString("ACU_Data", ""));
            for (int i = 0; i < values.length(); i++) {
                values.getDouble(i);
            }
            if (values.length() == 0) {
                throw new Refusal(400, "ACU_Data is empty");
            }
            return values;
        } catch (JSONException e) {
            throw new Refusal(400, "ACU_Data is not a number array");
        }
    }

    /**
     * Report on the measured values for the person described by who (the member, or the guest
     * fields of the request). Each point is compared with the mean of all points.
     */
    private JSONObject report(JSONObject body, JSONObject who) throws Refusal, JSONException {
        JSONArray values = values(body);
        double mean = 0;
        for (int i = 0; i < values.length(); i++) {
            mean += values.getDouble(i);
        }
        mean /= values.length();
        JSONObject cells = new JSONObject();
        JSONArray results = new JSONArray();
        StringBuilder high = new StringBuilder();
        for (int i = 0; i < values.length(); i++) {
            double v = values.getDouble(i);
            String mark = v > mean ? "high" : v < mean ? "low" : "normal";
            String point = String.valueOf(i + 1);
            cells.put(point, new JSONArray().put(values.getString(i)).put(mark));
            if (v != mean) {
                results.put("P" + point + " " + mark);
            }
            if (v > mean) {
                high.append(high.length() == 0 ? "" : ",").append(point);
            }
        }
        String code = body.optString("hw_code", "");
        String sex = who.optString("sex", "");
        String born = who.optString("born_date", "");
        return new JSONObject()
                .put("name", who.optString("name", ""))
                .put("age", age(born))
                .put("sid", serials.containsKey(code) ? serials.get(code) : "")
                .put("sex", sex.equals("male") ? "\u7537" : sex.equals("female") ? "\u5973" : sex)
                .put("address", who.optString("address", ""))
                .put("phone", who.optString("phone", ""))
                .put("email", who.optString("email", ""))
                .put("born", born)
                .put("measuretime", body.optString("measuretime", ""))
                .put("diseaseCode", high.toString())
                .put("height", body.optString("height", ""))
                .put("weight", body.optString("weight", ""))
                .put("AirValue", body.optString("AirValue", ""))
                .put("ACUResult", results)
                .put("cell274", cells);
    }

    /** Whole years since a "yyyy-M-d" date, or "" when it does not parse. */
    private static String age(String born) {
        String[] parts = born.split("-");
        try {
            int year = Integer.parseInt(parts[0].trim());
            int month = Integer.parseInt(parts[1].trim());
            int day = Integer.parseInt(parts[2].trim());
            Calendar now = Calendar.getInstance();
            int age = now.get(Calendar.YEAR) - year;
            int nowMonth = now.get(Calendar.MONTH) + 1;
            if (nowMonth < month || (nowMonth == month && now.get(Calendar.DAY_OF_MONTH) < day)) {
                age--;
            }
            return String.valueOf(age);
        } catch (RuntimeException e) {
            return "";
        }
    }
}
