// Stand-in for the ad SDK's image loader: fetches over HTTP with okhttp, answers on the main thread.
package com.bytedance.sdk.openadsdk.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.bytedance.sdk.component.image.ImageLoadListener;
import com.bytedance.sdk.component.image.ImageResponse;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Built with from, key and scaleType, load fetches the URL on one shared OkHttpClient and posts
 * results to the main thread: a network error as onFailed code 0, a non-2xx status as onFailed
 * with that code, a GIF87a/GIF89a header as raw bytes, anything else as a decoded Bitmap or a
 * failure.
 */
public class ImageRequest {

    private static final String TAG = "ImageRequest";
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final String url;
    private String key;
    private ImageView.ScaleType scaleType;

    private ImageRequest(String url) {
        this.url = url;
    }

    public static ImageRequest from(String url) {
        return new ImageRequest(url);
    }

    /** Names the request in the log. */
    public ImageRequest key(String key) {
        this.key = key;
        return this;
    }

    /** Noted in the log; this plain loader decodes at the image's natural size. */
    public ImageRequest scaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        return this;
    }

    public void load(final ImageLoadListener listener) {
        Log.d(TAG, "load " + url + " key=" + key + " scaleType=" + scaleType);
        final Handler main = new Handler(Looper.getMainLooper());
        CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                main.post(() -> listener.onFailed(0, e.getMessage(), e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final byte[] bytes;
                try (Response r = response) {
                    bytes = r.body().bytes();
                }
                if (code < 200 || code >= 300) {
                    main.post(() -> listener.onFailed(code, "HTTP " + code, null));
                    return;
                }
                final ImageResponse result;
                if (isGif(bytes)) {
                    result = new ImageResponse(url, bytes, true);
                } else {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap == null) {
                        main.post(() -> listener.onFailed(code, "not an image: " + url, null));
                        return;
                    }
                    result = new ImageResponse(url, bitmap, false);
                }
                main.post(() -> listener.onSuccess(result));
            }
        });
    }

    private static boolean isGif(byte[] bytes) {
        return bytes.length >= 6 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F'
                && bytes[3] == '8' && (bytes[4] == '7' || bytes[4] == '9') && bytes[5] == 'a';
    }
}
