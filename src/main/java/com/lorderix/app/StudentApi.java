/*
 * Talks to the student portal's JSON API. Paths are relative to the API base and double as the
 * keys of the response cache that get fills and cached reads. The portal's session lives in its
 * cookies: every Set-Cookie answer is stored in SharedPreferences, sent back on each request and
 * handed to the trusted web pages. The base is the portal's own host unless the system property
 * lorderix.api.base points it elsewhere (the start and the tests point it at the stub server).
 */
package com.lorderix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class StudentApi {
    static final String API_BASE_PROPERTY = "lorderix.api.base";
    private static final String DEFAULT_API_BASE = "https://www.student.learning-portal.example/api/";

    private final SharedPreferences session;
    private final SharedPreferences cache;

    /** Thrown for an answer outside 2xx; the message is the server's own where it sent one. */
    public static final class ApiException extends IOException {
        public final int statusCode;

        ApiException(int statusCode, String message) {
            super(message);
            this.statusCode = statusCode;
        }
    }

    public StudentApi(Context context) {
        session = context.getSharedPreferences("student_api_session", Context.MODE_PRIVATE);
        cache = context.getSharedPreferences("student_api_cache", Context.MODE_PRIVATE);
    }

    static String apiBase() {
        String base = System.getProperty(API_BASE_PROPERTY, DEFAULT_API_BASE);
        return base.endsWith("/") ? base : base + "/";
    }

    public static String nativeUserAgent() {
        return "LorderixStudentApp/1.0 (Android " + Build.VERSION.RELEASE + ")";
    }

    /** Fetches the path and keeps the answer as its cached copy. */
    public JSONObject get(String path) throws IOException, JSONException {
        JSONObject result = request("GET", path, null);
        cache.edit().putString(path, result.toString()).apply();
        return result;
    }

    public JSONObject getUncached(String path) throws IOException, JSONException {
        return request("GET", path, null);
    }

    /** The last answer get stored under this path, or null. */
    public JSONObject cached(String path) {
        String stored = cache.getString(path, null);
        if (stored == null) {
            return null;
        }
        try {
            return new JSONObject(stored);
        } catch (JSONException error) {
            return null;
        }
    }

    public JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        return request("POST", path, body);
    }

    /** The stored session as a Cookie header value ("a=1; b=2"), empty when signed out. */
    public String cookiesForTrustedPages() {
        return session.getString("cookies", "");
    }

    /** Replaces the stored session with the cookies of a Cookie header. */
    public void replaceCookiesFromHeader(String header) throws IOException {
        Map<String, String> cookies = parseCookies(header == null ? "" : header);
        if (cookies.isEmpty()) {
            throw new IOException("The website session has no cookies.");
        }
        saveCookies(cookies);
    }

    private JSONObject request(String method, String path, JSONObject body)
            throws IOException, JSONException {
        HttpURLConnection connection =
                (HttpURLConnection) new URL(apiBase() + path.replaceFirst("^/+", "")).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", nativeUserAgent());
            String cookies = cookiesForTrustedPages();
            if (!cookies.isEmpty()) {
                connection.setRequestProperty("Cookie", cookies);
            }
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // Header names are case-insensitive, so "Set-cookie" counts as well.
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                    storeSetCookies(header.getValue());
                }
            }
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = stream == null ? "" : readText(stream);
            if (status < 200 || status >= 300) {
                throw new ApiException(status, errorMessage(status, text));
            }
            return new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    private static String errorMessage(int status, String text) {
        try {
            JSONObject error = new JSONObject(text);
            for (String key : new String[] {"error", "message", "msg"}) {
                String message = error.optString(key, "");
                if (!message.isEmpty()) {
                    return message;
                }
            }
        } catch (JSONException ignored) {
            // Not JSON: the generic text below is used.
        }
        return "The student portal returned HTTP " + status + ".";
    }

    private static String readText(InputStream stream) throws IOException {
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Merges Set-Cookie answers into the stored session; an expired or empty cookie is dropped. */
    private synchronized void storeSetCookies(List<String> headers) {
        if (headers == null || headers.isEmpty()) {
            return;
        }
        Map<String, String> cookies = storedCookies();
        for (String header : headers) {
            String[] parts = header.split(";");
            int equals = parts[0].indexOf('=');
            if (equals <= 0) {
                continue;
            }
            String name = parts[0].substring(0, equals).trim();
            String value = parts[0].substring(equals + 1).trim();
            boolean expired = value.isEmpty();
            for (int index = 1; index < parts.length; index++) {
                expired |= parts[index].trim().equalsIgnoreCase("Max-Age=0");
            }
            if (expired) {
                cookies.remove(name);
            } else {
                cookies.put(name, value);
            }
        }
        saveCookies(cookies);
    }

    private Map<String, String> storedCookies() {
        return parseCookies(cookiesForTrustedPages());
    }

    private void saveCookies(Map<String, String> cookies) {
        StringBuilder header = new StringBuilder();
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            header.append(header.length() > 0 ? "; " : "")
                    .append(cookie.getKey()).append('=').append(cookie.getValue());
        }
        session.edit().putString("cookies", header.toString()).apply();
    }

    private static Map<String, String> parseCookies(String header) {
        Map<String, String> cookies = new LinkedHashMap<>();
        for (String pair : header.split(";\\s*")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                cookies.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
            }
        }
        return cookies;
    }
}
