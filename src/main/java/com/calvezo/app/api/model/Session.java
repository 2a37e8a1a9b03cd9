/*
 * Keeps the session key, affiliate id, server clock offset and API base URLs in static fields, so
 * every Session instance and the static URL builders share one global state. Creating a Session or
 * calling its setters changes that state for all callers. setBaseUrl must run before the url and
 * ajaxUrl builders, which otherwise start from empty prefixes. The offset set by the server-time
 * constructor is what TVGuide and TVGuideItem use to turn server timestamps into device time.
 */
package com.calvezo.app.api.model;

import android.text.TextUtils;

import com.calvezo.app.api.util.Log;
import com.calvezo.app.api.util.Url;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class Session {

    private static String _session = "";
    private static String _baseUrl = "";
    private static String _url = "";
    private static String _ajaxUrl = "";
    private static String _checkoutUrl = "";

    private static String _affiliateId = "";

    private static long _serverTime;
    /**
     * Server time minus device seconds, fixed when the two-argument constructor runs; for example,
     * server 1000 and device 990 give 10.
     */
    private static long _diffTime;

    public Session() {
    }

    public Session(String sessionKey) {
        setSession(sessionKey);
    }

    public Session(String sessionKey, long serverTime) {
        this(sessionKey);
        this.setServerTime(serverTime);
        this.setDiffTime(serverTime);
    }

    public static String getSession() {
        return _session;
    }

    public void setSession(String _session) {
        Session._session = _session;
    }

    public void setAffiliateId(String affiliateId) {
        _affiliateId = affiliateId;
    }

    public String getAffiliateId() {
        return _affiliateId;
    }

    public static long getServerTime() {
        return _serverTime;
    }

    public static long getDiffTime() {
        return _diffTime;
    }

    /**
     * Device time in whole seconds; the integer division truncates.
     */
    public static long getUserTime() {
        return new Date().getTime() / 1000L;
    }

    public void setServerTime(long time) {
        Session._serverTime = time;
    }

    private void setDiffTime(long time) {
        Session._diffTime = (time - getUserTime());
    }

    public void setBaseUrl(String url) {
        Session._baseUrl = url;
        Session._url = url + "/api/";
        Session._ajaxUrl  = url + "/ajax/";
        Session._checkoutUrl = url + "/checkout";
    }

    /**
     * With a session key, this appends session_key and, when one is set, affid. Without a key
     * neither is added, so the affiliate id is dropped too. For example, "/channels" becomes the
     * API base plus "channels?session_key=...".
     */
    public static String url(String path) {
        String url = "";
        String session = getSession();
        if (session != null && session.length() > 0) {
            url = _url + _checkUrlPath(path) + "?session_key="+ Url.encode(session);
            if (!TextUtils.isEmpty(_affiliateId)) {
                url += "&affid="+ Url.encode(_affiliateId);
            }
        } else {
            url = _url + _checkUrlPath(path);
        }
        return url;
    }

    /**
     * The caller's table is changed: its session_key and affid entries are removed so they cannot
     * repeat the ones added here. params must be non-null, and Hashtable enumeration order is
     * unspecified, so parameter order in the URL may vary.
     */
    public static String url(String path, Hashtable params) {

        String url = "";
        String amp = "?";
        String session = getSession();

        url = _url + _checkUrlPath(path);

        if (!TextUtils.isEmpty(session)) {
            url += amp + "session_key=" + Url.encode(session);
            amp = "&";
        }
        if (params.size() != 0) {
            params.remove("session_key");
            params.remove("affid");

            for (Enumeration k = params.keys(); k.hasMoreElements();) {
                String key = (String) k.nextElement();
                String val = (String) params.get(key);
                url += amp + key + "=" + Url.encode(val);
                amp = "&";
            }

            // affid is added only when params is non-empty; with an empty table the URL carries at
            // most the session key.
            if (!TextUtils.isEmpty(_affiliateId)) {
                url += amp + "affid=" + Url.encode(_affiliateId);
            }
        }

        return url;
    }

    /**
     * Builds only the query text, with no leading "?". A null or empty table gives "".
     */
    public static String getParams(Hashtable params) {
        String url = "";
        String amp = "";
        if (params!= null && params.size() > 0) {
            for (Enumeration k = params.keys(); k.hasMoreElements();) {
                String key = (String) k.nextElement();
                String val = (String) params.get(key);
                url += amp + key + "=" + Url.encode(val);
                amp = "&";
            }
        }
        return  url;
    }

    public static String ajaxUrl(String path) {
        return _ajaxUrl + _checkUrlPath(path);
    }

    /**
     * Unlike url, no session key or affiliate id is added here.
     */
    public static String ajaxUrl(String path, Hashtable params) {
        String url = "";
        String amp = "?";
        url = _ajaxUrl + _checkUrlPath(path);
        if (params.size() != 0) {
            for (Enumeration k = params.keys(); k.hasMoreElements();) {
                String key = (String) k.nextElement();
                String val = (String) params.get(key);
                url += amp + key + "=" + Url.encode(val);
                amp = "&";
            }
        }
        return url;
    }

    public String getCheckoutUrl() {
        return _checkoutUrl;
    }

    public String getHomeUrl() {
        return _baseUrl;
    }

    /**
     * Strips a leading '/' and any query part from the path, logging suspicious paths.
     */
    private static String _checkUrlPath(String path)  {

        // The path must be non-null and non-empty after trimming, since charAt(0) throws on an
        // empty string. For example, " /live?x=1 " becomes "live", and "/" becomes "" with a log
        // line.
        String p = path.trim();
        if (p.charAt(0) == '/') {
            p = p.substring(1);
        }
        
        // URL Params should not be used in path.
        int pos = p.indexOf('?');
        if (pos != -1) {
            Log.d("URL Builder: Path have parameters! Removing...");
            p = p.substring(0, pos);
        }

        if (p.length() == 0) {
            Log.d("URL Builder: Path is empty!");
        }

        return p;
    }
}
