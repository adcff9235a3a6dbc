/*
 * Keeps cookies from Set-Cookie response headers in an in-memory map keyed by cookie name, and
 * also writes the fingerprint cookie to a JSON file in the app's files directory so it outlives
 * the process. put fills the map, and getCookies joins the map into one semicolon-separated
 * string, adding the stored fingerprint when the map lacks it. A logout notification empties the
 * map but leaves the file alone.
 */
package com.lorvirix.cortex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.lorvirix.cortex.localnotifications.NotificationCenter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CustomCookieManager extends CookieManager {

    public final static String kSIDCookieName = "md.sid";
    public final static String kFingerprintCookieName = "md.fingerprint";
    public final static String kCookiesFilename = "galletitas";
    public final static String kSetCookieKey = "set-cookie";
    public final File appFilesDir;
    /**
     * Cookie name to its full "name=value" text; filled by put, read by getCookies and
     * getCurrentSessionId, emptied on logout.
     */
    public final Map<String, String> cookies;

    public CustomCookieManager(File appFilesDir, NotificationCenter localNotificationCenter) {
        super.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        this.cookies = new HashMap<>();
        this.appFilesDir = appFilesDir;

        // Only the in-memory map is cleared on logout, so the persisted fingerprint is still sent
        // by getCookies afterwards.
        localNotificationCenter.registerObserver(this, "kMDNotificationUserDidLogout", new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                clearSessionCookies();
            }
        });
    }

    /**
     * Returns the value stored in the JSON file for the id, or null when the id is empty, the file
     * is missing, unreadable or empty, or the stored value is empty.
     */
    private String loadCookie(String cookieId) {
        if (cookieId != null && cookieId.length() != 0) {
            JsonObject cookies = storedCookies();
            if (cookies != null && cookies.entrySet().size() != 0 ) {
                String cookieValue = cookies.get(cookieId).getAsString();
                if (cookieValue != null && cookieValue.length() != 0) {
                    return cookieValue;
                }
            }
        }
        return null;
    }

    /**
     * Empty ids or values are ignored; otherwise the id is added to everything already stored and
     * the whole object is written back, with I/O errors only printed.
     */
    private void persistCookie(String cookieId, String cookieValue) {
        if ((cookieId != null && cookieId.length() != 0) &&
                (cookieValue != null) && cookieValue.length() != 0) {

            JsonObject cookies = storedCookies();
            if (cookies == null) {
                cookies = new JsonObject();
            } else {
                String storedValue = cookies.get(cookieId).getAsString();
                if (storedValue != null && storedValue.equals(cookieValue)) {
                    // if new cookie is equal to stored cookie we do nothing to avoid
                    // rewriting the same value
                    return;
                }
            }

            cookies.addProperty(cookieId, cookieValue);

            Gson gson = new Gson();
            File file = new File(appFilesDir, kCookiesFilename);
            JsonWriter writer = null;
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                // FileWriter truncates the file, so the serialized object replaces the old content
                // instead of being appended.
                writer = new JsonWriter(new FileWriter(file));
                gson.toJson(cookies, writer);
            } catch (IOException e) {
                e.printStackTrace();
            }finally {
                try {
                    if(writer != null){
                        writer.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when the file does not exist or cannot be parsed as JSON, with the error only
     * printed.
     */
    private JsonObject storedCookies() {
        File file = new File(appFilesDir, kCookiesFilename);
        if(file.exists() == false){
            return null;
        }

        Gson gson = new Gson();
        JsonReader reader = null;
        JsonObject cookies = null;
        try {
            reader = new JsonReader(new FileReader(file));
            cookies = gson.fromJson(reader, JsonObject.class);
        } catch (FileNotFoundException | JsonIOException | JsonSyntaxException e) {
            e.printStackTrace();
        } finally {
            if(reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return cookies;
    }

    public void clearSessionCookies() {
        this.cookies.clear();
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> map) throws IOException {

        return super.get(uri, map);
    }

    /**
     * Builds a Cookie header value: map {md.sid: "md.sid=abc"} plus a stored "md.fingerprint=xyz"
     * gives "md.sid=abc;md.fingerprint=xyz". Entries follow HashMap order, which is not fixed, and
     * "" is returned when there is nothing to send.
     */
    public String getCookies() {
        String fingerprint = loadCookie(kFingerprintCookieName);

        StringBuilder result = new StringBuilder();
        boolean fingerprintSaved = false;
        if (cookies.size() > 0){
            Iterator<String> iterator = cookies.keySet().iterator();
            while (iterator.hasNext()){
                String key = iterator.next();
                result.append(cookies.get(key));
                if (key.equals(kFingerprintCookieName)){
                    fingerprintSaved = true;
                }
                if (iterator.hasNext()){
                    result.append(";");
                }
            }
        }

        String cookies = result.toString();
        // The stored fingerprint is appended only when put has not already placed one in the map,
        // so it is never sent twice.
        if (!fingerprintSaved && fingerprint != null && fingerprint.length() > 0){
            if (cookies.length()>0 && !cookies.endsWith(";")){
                cookies += ";";
            }
            cookies += fingerprint;
        }
        if (cookies.length()>0){
            return cookies;
        }
        return "";
    }

    /**
     * Returns the first cookie text containing the session cookie name, e.g. "md.sid=abc", or null
     * if none does.
     */
    public String getCurrentSessionId() {
        Iterator<String> cookiesKeys = this.cookies.keySet().iterator();
        while (cookiesKeys.hasNext()) {
            String value = this.cookies.get(cookiesKeys.next());
            if (value.contains(kSIDCookieName)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Keeps only the leading "name=value" segment of each Set-Cookie value: "md.sid=abc; Path=/;
     * HttpOnly" is stored as "md.sid=abc" under "md.sid", and a later cookie with the same name
     * replaces it.
     */
    @Override
    public void put(URI uri, Map<String, List<String>> map) throws IOException {
        // Only the lowercase header key is looked up, and null values in the list are skipped.
        if (map != null && map.get(kSetCookieKey) != null) {
            List<String> list = map.get(kSetCookieKey);
            for (String value : list) {
                if (value == null) {
                    continue;
                }
                String entries[] = value.split(";");
                if (entries.length>0){
                    String cookie = entries[0];
                    // A segment without '=' makes indexOf return -1, so substring throws
                    // StringIndexOutOfBoundsException out of put.
                    String cookieId = cookie.substring(0, cookie.indexOf("="));
                    this.cookies.put(cookieId, cookie);
                    // Only the fingerprint is written to the file; other cookies stay in memory.
                    if (cookieId.equals(kFingerprintCookieName)){
                        persistCookie(kFingerprintCookieName, cookie);
                    }
                }
            }
        }
    }

}
