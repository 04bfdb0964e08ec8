package com.dalvilix.wd.platform;

import android.app.Activity;

import com.dalvilix.wd.listener.WInitListener;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The channel's entry points for the game: the union init (the channel SDK's init and login).
 */
public class WD {

    private static final String TAG = "WD";

    public static void initUnion(Activity activity, boolean forceLogin, WInitListener listener) {
        // Written once the game-centre SDK lands (issue 3).
    }

    /** The message the hosts send to the script: {"type", "event", "position", "msg"}. */
    static String callBackMessage(int type, String event, int position, String msg) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("type", type);
        message.put("event", event);
        message.put("position", position);
        message.put("msg", msg);
        return new JSONObject(message).toString();
    }
}
