// Stand-in for the game-centre app's service (a separate app): answers the SDK's requests in-process.
package com.nearme.gamecenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nearme.game.sdk.callback.ApiCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Sign-in requests fail as not signed in until a test's or example's own call signs an account in;
 * payments answer unpaid until a test's own call sets another answer (paid, which also sends the pay
 * broadcast, or a failure code); other requests succeed with a body built from the request; plugin
 * pages answer as confirmed. Each answer's body carries the bound game's app key.
 */
public final class GameCenterService {
    public static final int PAID = 0;
    public static final int UNPAID = 1004;
    public static final int NOT_SIGNED_IN = 1010;
    private static final String TAG = "GameCenterService";
    private static final List<Integer> SIGN_IN = Arrays.asList(10004, 7011, 7012, 7018);
    private static final List<Integer> PAYMENTS = Arrays.asList(7008, 7027, 7032);
    private static final List<String> sReceived = Collections.synchronizedList(new ArrayList<>());
    private static String sAccount;
    private static int sPayAnswer = UNPAID;
    private static Runnable sExitListener;
    private static String sGame;

    private GameCenterService() {
    }

    /** A test's or example's own call: the account that sign-in requests answer for. */
    public static void signIn(String account) {
        sAccount = account;
    }

    /** A test's own call: how payments answer (PAID, UNPAID or a failure code). */
    public static void setPayAnswer(int code) {
        sPayAnswer = code;
    }

    /** A test's own call: the game-centre app asks the game to exit. */
    public static void exitApp() {
        if (sExitListener != null) {
            sExitListener.run();
        }
    }

    /** Each request received so far, as {"bizCode":…, "param":…}. */
    public static List<String> received() {
        return new ArrayList<>(sReceived);
    }

    public static void reset() {
        sAccount = null;
        sPayAnswer = UNPAID;
        sReceived.clear();
    }

    /** game: the bound game's settings as JSON. */
    public static void bind(String game, Runnable exitListener) {
        sGame = game;
        sExitListener = exitListener;
    }

    public static void unbind() {
        sGame = null;
        sExitListener = null;
    }

    public static void request(Context context, int bizCode, String param, ApiCallback answer) {
        JSONObject body = new JSONObject();
        try {
            body.put("bizCode", bizCode).put("param", param);
            sReceived.add(body.toString());
            Log.i(TAG, "request " + body);
            if (sGame != null) {
                body.put("appKey", new JSONObject(sGame).optString("appKey"));
            }
            if (SIGN_IN.contains(bizCode)) {
                if (sAccount == null) {
                    fail(answer, "not signed in", NOT_SIGNED_IN);
                    return;
                }
                body.put("account", sAccount);
            }
        } catch (JSONException e) {
            fail(answer, e.getMessage(), -1);
            return;
        }
        boolean payment = PAYMENTS.contains(bizCode);
        if (payment && sPayAnswer != PAID) {
            fail(answer, "unpaid", sPayAnswer);
            return;
        }
        if (answer != null) {
            answer.onSuccess(body.toString());
        }
        if (payment) {
            new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(new Intent("nearme.pay.response")
                    .setPackage(context.getPackageName()).putExtra("code", PAID)));
        }
    }

    public static void openPage(Activity activity, String page, ApiCallback answer) {
        Log.i(TAG, "page " + page);
        if (answer != null) {
            answer.onSuccess(String.valueOf(page));
        }
    }

    private static void fail(ApiCallback answer, String msg, int code) {
        if (answer != null) {
            answer.onFailure(msg, code);
        }
    }
}
