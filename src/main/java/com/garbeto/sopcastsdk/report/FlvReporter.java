package com.garbeto.sopcastsdk.report;

import android.content.Context;

import java.util.Date;

public class FlvReporter {
    public static void FlvStartSopcast(Context context, String streamId, String alias, String roomId) {
        ErrorReporter.send("start", "stream_id", streamId, "alias", alias, "room_id", roomId);
    }

    public static void FlvSpeedSopcast(Context context, String streamId, String alias, String roomId,
                                       int kbps, boolean isReconnect, Date reconnectTime) {
        ErrorReporter.send("speed", "stream_id", streamId, "alias", alias, "room_id", roomId,
                "kbps", String.valueOf(kbps), "reconnect", String.valueOf(isReconnect),
                "reconnect_time", reconnectTime == null ? null : String.valueOf(reconnectTime.getTime()));
    }
}
