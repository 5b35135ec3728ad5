/*
 * Background intent service that fetches horoscope data from the app API, stores each day's parsed
 * data in DBCache and reports back by broadcast. onHandleIntent maps each requested day tag to a
 * yyyy-MM-dd cache key and reads the cache. On a miss it announces a splash sync, downloads
 * async-horoscopes and lets updateCache turn every date into a serialized map that is written to
 * the cache. One final broadcast carries each day's bytes under a per-tag extra plus an error
 * code, after which the cache may be refilled and cleaned up. updateSign separately posts a sign
 * change and invalidates the cache on success.
 */
package com.evratia.horoscopes.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.evratia.horoscopes.BaseActivity;
import com.evratia.horoscopes.utils.DBCache;
import com.evratia.horoscopes.utils.DataParser;
import com.evratia.horoscopes.utils.Logging;
import com.evratia.horoscopes.utils.Registry;
import com.evratia.horoscopes.utils.SerializeClass;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class HoroscopeService extends IntentService {
    public HoroscopeService() { super("HoroscopeService"); }

    /**
     * Error codes sent in the HOROSYNC_ERROR extra. updateCache derives them from the server
     * reply, and onHandleIntent adds NO_DATA when a day is missing.
     */
    public static final int ERR_CODE_NO_ERRORS = 0;
    public static final int ERR_CODE_NO_DATA = 1;
    public static final int ERR_CODE_MAINTENANCE = 2;
    public static final int ERR_CODE_INVALID_ACCESS_TOKEN = 3;

    public static final String PARAM_IN_SYNC_UPDATE = "SYNC_UPDATE";

    /**
     * Keys of extras read from the incoming intent: the UDID, a String array of day tags, and an
     * optional boolean that defaults to true.
     */
    public static final String PARAM_IN_HOROSYNC_UDID = "HOROSYNC_UDID";
    public static final String PARAM_IN_HOROSYNC_TAGS = "HOROSYNC_TAGS";
    public static final   String PARAM_IN_FORCE_RECACHE = "FORCE_RECACHE";

    /**
     * Keys and values of the reply broadcast: MSG holds either MSG_SPLASH or MSG_HOROSYNC, and the
     * other keys carry the sync flag, the error code and the per-tag data prefix.
     */
    public static final String PARAM_OUT_MSG = "MSG";
    public static final String PARAM_OUT_MSG_HOROSYNC = "MSG_HOROSYNC";
    public static final String PARAM_OUT_MSG_HOROSYNC_ARG_RESPONCE = "HOROSYNC_RESPONCE";
    public static final String PARAM_OUT_MSG_HOROSYNC_ARG_ERROR = "HOROSYNC_ERROR";
    public static final String PARAM_OUT_MSG_SPLASH = "MSG_SPLASH";
    public static final   String PARAM_OUT_MSG_SPLASH_ARG_SYNC = "SPLASH_SYNC";

    /**
     * Day tags accepted in the tag array; getDateStringByDayTag treats any other string as today.
     */
    public static final String DATE_TAG_YESTERDAY = "yesterday";
    public static final String DATE_TAG_TODAY = "today";
    public static final String DATE_TAG_TOMORROW = "tomorrow";

    /**
     * Reads the whole body line by line and appends a newline after each line, including the last.
     * The stream is closed in every case, and an IOException is rethrown unchecked, which the
     * catch in getSyncFromServer turns into a null result.
     */
    private static String entityToString(HttpEntity entity){
        InputStream inputStream;
        StringBuilder builder = new StringBuilder();
        String line;
        try {
            inputStream = entity.getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            try {
                while ((line = reader.readLine()) != null)
                {
                    builder.append(line + "\n");
                }
            } finally {
                inputStream.close();
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return builder.toString();
    }

    private static String getBaseURL(String url) {
        return getBaseURL(url, null);
    }

    /**
     * Builds API URL + path + fixed query. For example, path async-horoscopes with qs "udid=a&v=2"
     * gives ...async-horoscopes?access_token=<token>&client=android&udid=a&v=2. With no qs the URL
     * ends in a bare &.
     */
    private static String getBaseURL(String url, String qs) {
        return String.format("%s%s?access_token=%s&client=android&%s", Registry.getConfig().getAppApiURL(),
                url, Registry.getFBAccessToken(), (qs == null ? "" : qs));
    }

    /**
     * Performs a blocking GET of async-horoscopes and returns the body, or null on any exception;
     * a null udid is sent as an empty value.
     */
    private static String getSyncFromServer(String udid, Context context){
        String responseBody = null;
        HttpClient httpclient = new DefaultHttpClient();

        String qs = String.format("udid=%s&v=%s",
                (udid == null ? "" : udid), Registry.getConfig().getAppVer(context));
        // Log without the access token
        Logging.log("HoroscopeService", "async-horoscopes?" + qs);
        HttpGet request = new HttpGet(getBaseURL("async-horoscopes", qs));
        HttpResponse response;
        try {
            response = httpclient.execute(request);
            HttpEntity resultEntity = response.getEntity();
            responseBody = entityToString(resultEntity);
        } catch (Exception e) {
        } finally {
            // Shuts down the per-call client whether or not the request succeeded.
            httpclient.getConnectionManager().shutdown();
        }
        return responseBody;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent i = new Intent();
        i.setAction(BaseActivity.HoroscopeDataReceiver.ACTION_RESP);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        DBCache cache = new DBCache(this);
        // Defaults to true, so the first tag bypasses the cache unless the caller explicitly
        // passes false.
        boolean forceRecache = intent.getExtras().getBoolean(PARAM_IN_FORCE_RECACHE, true);

        // Shared by all tags. An error from one fetch keeps data out of the reply for later cache
        // hits until another fetch overwrites the code.
        int errorCode = ERR_CODE_NO_ERRORS;
        String[] tags = (String[]) intent.getExtras().get(PARAM_IN_HOROSYNC_TAGS);
        String udid = (String) intent.getExtras().get(PARAM_IN_HOROSYNC_UDID);
        for (String tag: tags) {
            String cacheKey = getDateStringByDayTag(tag);
            byte[] data = (forceRecache ? null : cache.get(cacheKey));
            // Cleared after the first tag, so only that tag skips the cache lookup.
            forceRecache = false;
            if (data == null) {
                // The same intent object is reused, so the SPLASH_SYNC flag also stays set on the
                // final HOROSYNC broadcast.
                i.putExtra(PARAM_OUT_MSG_SPLASH_ARG_SYNC, true);
                i.putExtra(PARAM_OUT_MSG, PARAM_OUT_MSG_SPLASH);
                sendBroadcast(i);
                String responseBody = getSyncFromServer(udid, getApplicationContext());
                if (responseBody != null) {
                    HashMap<String, byte[]> cacheContent = new HashMap<String, byte[]>();
                    errorCode = updateCache(cache, responseBody, cacheContent);
                    if (cacheContent != null) {
                        data = cacheContent.get(cacheKey);
                    }
                    // A reply that parsed cleanly but has no entry for this day's key is reported
                    // as NO_DATA.
                    if (errorCode == ERR_CODE_NO_ERRORS && data == null) {
                        errorCode = ERR_CODE_NO_DATA;
                    }
                }
            }
            if (errorCode == ERR_CODE_NO_ERRORS) {
                // The extra name is the response prefix plus the tag, for example
                // HOROSYNC_RESPONCEtoday; receivers get the same name from getHorosyncResponseTag.
                i.putExtra(getHorosyncResponseTag(tag), data);
            }
        }
        i.putExtra(PARAM_OUT_MSG_HOROSYNC_ARG_ERROR, errorCode);
        i.putExtra(PARAM_OUT_MSG, PARAM_OUT_MSG_HOROSYNC);
        sendBroadcast(i);
        // Once the reply has gone out, a second download refills the cache when DBCache asks for
        // it, then cleanup runs; the broadcast extras are not affected.
        if (cache.isNeedRefeelCache()) {
            String responseBody = getSyncFromServer(udid, getApplicationContext());
            if (responseBody != null) {
                // Passing null makes updateCache use a throwaway map, since only the cache write
                // matters here.
                updateCache(cache, responseBody, null);
            }
            cache.cleanup();
        }
    }

    /**
     * Parses a reply whose top-level keys are dates and fills out_cacheContents with date →
     * serialized day map. It then hands that map to the cache and returns the error code.
     */
    private int updateCache(DBCache cache, String response, HashMap<String, byte[]> out_cacheContents) {
        int errorCode = ERR_CODE_NO_ERRORS;
        if (out_cacheContents == null) {
            out_cacheContents = new HashMap<String, byte[]>();
        }
        JSONObject data = null;
        try {
            data = new JSONObject(response);
            // A maintenance key takes precedence over everything else. An error of "1" named
            // InvalidAccessToken or WrongAccessToken maps to INVALID_ACCESS_TOKEN, and unparsable
            // JSON maps to NO_DATA.
            if (data.has("maintenance")) {
                errorCode = ERR_CODE_MAINTENANCE;
            } else if (data.has("error") && data.getString("error").equals("1") &&
                    (data.getString("name").equals("InvalidAccessToken") ||
                            data.getString("name").equals("WrongAccessToken"))) {
                errorCode = ERR_CODE_INVALID_ACCESS_TOKEN;
            }
        } catch (Exception ignore) {
            errorCode = ERR_CODE_NO_DATA;
        }
        if (errorCode == ERR_CODE_NO_ERRORS) {
            try {
                Iterator<?> iter = data.keys();
                while (iter.hasNext()) {
                    String date = (String) iter.next();
                    // Each date's value is re-parsed as its own JSONObject and split by DataParser
                    // into seven named parts held in one HashMap.
                    JSONObject dayData = new JSONObject(data.get(date).toString());
                    HashMap<String, Object> aDay = new HashMap<String, Object>();
                    aDay.put(DataParser.DATA_USER, DataParser.toUser(dayData));
                    aDay.put(DataParser.DATA_SIGNS, DataParser.toReading(dayData));
                    aDay.put(DataParser.DATA_COMPAT, DataParser.toCompatibility(dayData));
                    aDay.put(DataParser.DATA_NUMS, DataParser.toNumbers(dayData));
                    aDay.put(DataParser.DATA_TAROT, DataParser.toTarot(dayData));
                    aDay.put(DataParser.DATA_STUFF, DataParser.toStuff(dayData));
                    aDay.put(DataParser.DATA_OFFER, DataParser.toOffer(dayData));
                    byte[] serializedObject = SerializeClass.serializeObject(aDay);
                    // Dates whose map serializes to null are left out without an error.
                    if (serializedObject != null) {
                        out_cacheContents.put(date, serializedObject);
                    }
                }
            } catch (Exception e) {
                errorCode = ERR_CODE_NO_DATA;
                e.printStackTrace();
            }
        }
        // On any error the map is emptied, so setList receives an empty map and the caller finds
        // no data for any key.
        if (errorCode != ERR_CODE_NO_ERRORS) {
            out_cacheContents.clear();
        }
        cache.setList(out_cacheContents, DBCache.LIFE_TIME_DAYS);
        return errorCode;
    }

    /**
     * Posts the new sign with the access token to change-sign. Only a successful reply is handled,
     * and it invalidates the cache.
     */
    public static void updateSign(final Context context, String signName) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("sign", signName);
        params.put("access_token", Registry.getFBAccessToken());
        client.post(Registry.getConfig().getAppApiURL() + "change-sign", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(String response) {
                DBCache cache = new DBCache(context);
                cache.invalidateCache();
            }
        });
    }

    public static String getHorosyncResponseTag(String tag) {
        return PARAM_OUT_MSG_HOROSYNC_ARG_RESPONCE + tag;
    }

    /**
     * Maps tomorrow to +1 day, yesterday to -1 and any other tag to today, then formats the local
     * date as yyyy-MM-dd, the key format looked up in onHandleIntent.
     */
    private static String getDateStringByDayTag(String tag) {
        int offset = 0;
        if (tag.equals(DATE_TAG_TOMORROW)) {
            offset = 1;
        } else if (tag.equals(DATE_TAG_YESTERDAY)) {
            offset = -1;
        }
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, offset);
        return DateFormat.format("yyyy-MM-dd", cal.getTime()).toString();
    }
}
