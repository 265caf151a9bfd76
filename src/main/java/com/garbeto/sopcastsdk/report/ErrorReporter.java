package com.garbeto.sopcastsdk.report;

import android.content.Context;

import com.garbeto.sopcastsdk.LFLiveLog;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class ErrorReporter {
    private static final String REPORT_URL = "http://lapi.xiu.youku.com/v1/report";

    public static void reportError(Context context, String userId, String roomId, String streamId,
                                   String alias, String code, String msg) {
        send("error", "user_id", userId, "room_id", roomId, "stream_id", streamId, "alias", alias,
                "code", code, "msg", msg);
    }

    /** GETs the report address with the event and params: names and values in turn. */
    static void send(String event, String... params) {
        try {
            HttpUrl.Builder url = HttpUrl.get(System.getProperty("lflive.report_url", REPORT_URL))
                    .newBuilder().addQueryParameter("event", event);
            for (int i = 0; i < params.length; i += 2) {
                url.addQueryParameter(params[i], params[i + 1]);
            }
            Request request = new Request.Builder().url(url.build()).build();
            new OkHttpClient().newCall(request).execute().close();
        } catch (Exception e) {
            LFLiveLog.w("SopCast", "Report " + event + " fail: " + e);
        }
    }
}
