package com.calvezo.app.api;

import android.text.TextUtils;

import com.calvezo.app.Settings;
import com.calvezo.app.api.model.Adtech;
import com.calvezo.app.api.model.Banner;
import com.calvezo.app.api.model.Brightroll;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.Dvr;
import com.calvezo.app.api.model.Group;
import com.calvezo.app.api.model.Mopub;
import com.calvezo.app.api.model.Session;
import com.calvezo.app.api.model.TVGuide;
import com.calvezo.app.api.model.TVGuideItem;
import com.calvezo.app.api.model.User;
import com.calvezo.app.api.util.Log;
import com.calvezo.app.api.util.android.HttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The TV backend's client. Every URL is built by Session.url and every POST body by
 * Session.getParams; answers are JSON. An answer with "result": false and an "error" throws an
 * IOException carrying that error.
 */
public class API {

    private static API mInstance;

    private User mUser;
    private Mopub mMopub = new Mopub();
    private Adtech mAdtech = new Adtech();
    private Brightroll mBrightroll = new Brightroll(0);

    public static synchronized API getInstance() {
        if (mInstance == null) {
            mInstance = new API();
        }
        return mInstance;
    }

    /**
     * True while a session key is held.
     */
    public static boolean isAvailable() {
        return !TextUtils.isEmpty(Session.getSession());
    }

    /**
     * Gets a new session from the server set in Settings, reads the ads configuration, then logs in
     * when an e-mail is set. Errors are logged: the API stays unavailable, or logged out.
     */
    public synchronized void init() {
        mUser = null;
        Session session = new Session("");
        String baseUrl = HttpClient.getHttpConnectionString(Settings.getInstance().getServerUrl());
        while (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        session.setBaseUrl(baseUrl);
        try {
            JSONObject json = request(Session.url("session"), null);
            new Session(json.getString("session_key"), json.getLong("server_time"));
            readAds(json);

            String email = Settings.getInstance().getEmail();
            if (!TextUtils.isEmpty(email)) {
                Hashtable<String, String> params = new Hashtable<String, String>();
                params.put("email", email);
                params.put("password", Settings.getInstance().getPassword());
                JSONObject login = new JSONObject(HttpClient.post(Session.url("login"), Session.getParams(params)));
                if (login.optBoolean("result")) {
                    mUser = new User(login.getJSONObject("user").getString("email"));
                } else {
                    Log.d("API login: " + login.optString("error"));
                }
            }
        } catch (Exception e) {
            Log.d("API init: " + e.getMessage());
        }
    }

    private void readAds(JSONObject json) {
        mMopub.reset();
        JSONArray banners = json.optJSONArray("mopub");
        for (int i = 0; banners != null && i < banners.length(); i++) {
            JSONObject banner = banners.optJSONObject(i);
            mMopub.addBanner(Banner.makeBanner(banner.optString("type"), banner.optString("id"),
                    banner.optInt("width"), banner.optInt("height")));
        }

        JSONObject adtech = json.optJSONObject("adtech");
        if (adtech != null) {
            Map<String, String> customVars = new HashMap<String, String>();
            JSONObject vars = adtech.optJSONObject("custom_vars");
            if (vars != null) {
                for (Iterator<String> keys = vars.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    customVars.put(key, vars.optString(key));
                }
            }
            mAdtech = new Adtech(adtech.optString("domain"), adtech.optInt("network"), adtech.optInt("subnetwork"),
                    adtech.optString("alias"), customVars, adtech.optBoolean("brightroll"), adtech.optString("ip"));
        } else {
            mAdtech = new Adtech();
        }

        JSONObject brightroll = json.optJSONObject("brightroll");
        mBrightroll = new Brightroll(brightroll != null ? brightroll.optInt("site_id") : 0);
    }

    private JSONObject request(String url, String body) throws IOException, JSONException {
        String answer = body == null ? HttpClient.get(url) : HttpClient.post(url, body);
        JSONObject json = new JSONObject(answer);
        if (json.has("error") && !json.optBoolean("result", true)) {
            throw new IOException(json.getString("error"));
        }
        return json;
    }

    public boolean isLoggedIn() {
        return mUser != null;
    }

    public User getUser() {
        return mUser;
    }

    public List<Group> getGroups() throws IOException, JSONException {
        JSONArray groups = request(Session.url("channels"), null).getJSONArray("groups");
        List<Group> result = new ArrayList<Group>();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject g = groups.getJSONObject(i);
            Group group = new Group(g.getString("title"), g.optString("logo"));
            JSONArray channels = g.getJSONArray("channels");
            for (int j = 0; j < channels.length(); j++) {
                JSONObject c = channels.getJSONObject(j);
                group.getChannels().add(new Channel(c.getInt("id"), c.optInt("content_rating"), c.optBoolean("adult"),
                        c.optBoolean("has_tvguide"), c.optBoolean("free"), c.optBoolean("free_sd"), group.getTitle(),
                        c.getString("title"), c.optString("alias"), c.optString("logo"), c.optString("logo_big"),
                        c.optString("type"), c.optString("url"), c.optString("vod_url")));
            }
            result.add(group);
        }
        return result;
    }

    /**
     * The channel's guide, its items numbered 1..n in start order.
     */
    public TVGuide getTVGuide(int channelId) throws IOException, JSONException {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("channel_id", Integer.toString(channelId));
        JSONArray items = request(Session.url("tvguide", params), null).getJSONArray("items");

        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < items.length(); i++) {
            list.add(items.getJSONObject(i));
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.optLong("start"), b.optLong("start"));
            }
        });

        TVGuide guide = new TVGuide();
        boolean userLogged = isLoggedIn();
        for (int i = 0; i < list.size(); i++) {
            JSONObject o = list.get(i);
            guide.addItem(new TVGuideItem(i + 1, channelId, o.optInt("rating"), o.getLong("start"), o.getLong("end"),
                    o.getString("programme"), o.optString("duration"), o.optString("name"), o.optString("name_cropped"),
                    o.optString("description"), o.optString("category"), o.optString("channel_category"),
                    o.optBoolean("allow_dvr"), userLogged));
        }
        return guide;
    }

    /**
     * Asks the server to record a programme; the start is given in device time and sent in server
     * time.
     */
    public boolean addToDvr(int channelId, String programme, long startdatetime) throws IOException, JSONException {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("channel_id", Integer.toString(channelId));
        params.put("programme", programme);
        params.put("start", Long.toString(startdatetime + Session.getDiffTime()));
        return request(Session.url("dvr/add", params), null).optBoolean("result");
    }

    /**
     * The user's recordings on the server, start times in device time.
     */
    public Dvr[] getDvrList() throws IOException, JSONException {
        JSONArray items = request(Session.url("dvr"), null).getJSONArray("items");
        Dvr[] result = new Dvr[items.length()];
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.getJSONObject(i);
            result[i] = new Dvr(o.getInt("id"), o.optInt("channel_id"), o.optString("title"),
                    o.optLong("start") - Session.getDiffTime(), o.optString("duration"), o.optString("status"),
                    o.optInt("status_code"), o.optString("channel"), o.optString("download_url"));
        }
        return result;
    }

    public boolean removeFromDvr(int id) throws IOException, JSONException {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("id", Integer.toString(id));
        return request(Session.url("dvr/remove", params), null).optBoolean("result");
    }

    public Mopub getMopub() {
        return mMopub;
    }

    public Adtech getAdtech() {
        return mAdtech;
    }

    public Brightroll getBrightroll() {
        return mBrightroll;
    }

    /**
     * Lower-case hex MD5 of the text's UTF-8 bytes; null counts as "".
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest((text == null ? "" : text).getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
