/*
 * Implements a Lynx image element that renders into a LynxGifView. setSource remembers the source
 * string and routes it by URI scheme. Data URIs are decoded at once through DataUriDecoder and
 * decodeScaledBitmap. http and https sources go through ImageRequest, using the key prop and the
 * view's scale type, and the result is applied only if it still matches the remembered source. A
 * successful load sends a load event with the bitmap size, but only when the element registered
 * for one. Failures send an error event. setObjectFit maps the resize mode onto the view's scale
 * type.
 */
package com.bytedance.sdk.openadsdk.core.lynx;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.bytedance.sdk.component.image.ImageLoadListener;
import com.bytedance.sdk.component.image.ImageResponse;
import com.bytedance.sdk.component.utils.Logger;
import com.bytedance.sdk.openadsdk.image.ImageRequest;
import com.lynx.tasm.behavior.LynxProp;
import com.lynx.tasm.behavior.ui.image.AbsUIImage;
import com.lynx.tasm.event.LynxDetailEvent;

public class LynxUiImage extends AbsUIImage<LynxGifView> {

    private static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    /**
     * Cache key handed to ImageRequest on network loads; set by the key prop.
     */
    private String key;
    /**
     * Last accepted source; used to skip repeated sets and to drop network responses that belong
     * to an older source.
     */
    private String source;

    /**
     * Returns the largest power of two not above the smaller shrink ratio, so neither decoded side
     * falls below its request; e.g. 4000x3000 toward 900x700 gives ratios 4.44 and 4.29, and the
     * loop stops at 4, decoding to 1000x750.
     */
    static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final double ratioWidth = (double) width / reqWidth;
        final double ratioHeight = (double) height / reqHeight;
        double inSampleSize = Math.min(ratioWidth, ratioHeight);
        int result = 1;
        // A ratio below 2 leaves the result at 1, so an image already smaller than the request is
        // decoded at full size.
        while (result * 2 <= inSampleSize) {
            result *= 2;
        }
        return result;
    }

    /**
     * Computes one target side, where zero means no preference; decodeScaledBitmap calls it twice
     * with width and height arguments swapped, so in the second call "width" is really height.
     */
    private static int computeTargetSize(int reqWidth, int reqHeight, int width, int height, ImageView.ScaleType scaleType) {
        if (reqWidth == 0 && reqHeight == 0) {
            // no preference for size
            return width;
        }
        if (scaleType == ImageView.ScaleType.FIT_XY) {
            // preference for size
            if (reqWidth == 0) {
                // no preference for width, use original decoded value
                return width;
            }
            return reqWidth;
        }
        // at least one preference
        if (reqWidth == 0) {
            // width no preference, calculate according to height
            return (int) ( width * ( reqHeight / (double)height ) );
        }

        if (reqHeight == 0) {
            // height no preference, use reqWidth
            return reqWidth;
        }
        // use original ratio h/w
        final double ratio = (double)height / (double) width;
        // Example for a 300x300 request on an 800x400 image: ratio 0.5 gives 150 < 300, so the
        // width is 600; the swapped call gives height 300, and 600x300 covers the request.
        if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            if (reqWidth * ratio < reqHeight) {
                // widen so that the scaled height covers reqHeight
                return (int) (reqHeight / ratio);
            }
            return reqWidth;
        }
        // shrink so that the scaled height fits into reqHeight
        if (reqWidth * ratio > reqHeight) {
            return (int) (reqHeight / ratio);
        }
        return reqWidth;
    }

    /**
     * With both requested sides zero it decodes at natural size in the given config. Otherwise it
     * reads bounds only, computes the desired size, decodes with a power-of-two sample size, and
     * scales down any bitmap still larger than desired.
     */
    public static Bitmap decodeScaledBitmap(int width, int height, ImageView.ScaleType scaleType, Bitmap.Config config, byte[] data) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = null;
        // Only this branch sets inPreferredConfig; the resizing branch decodes with the default
        // config.
        if (width == 0 && height == 0) {
            options.inPreferredConfig = config;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } else {
            // If we have to resize this image, first get the natural bounds.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            final int actualWidth = options.outWidth;
            final int actualHeight = options.outHeight;

            // Then compute the dimensions we would ideally like to decode to.
            final int desiredWidth = computeTargetSize(width, height, actualWidth, actualHeight, scaleType);
            // Arguments are swapped so the same routine yields the height side.
            final int desiredHeight = computeTargetSize(height, width, actualHeight,actualWidth, scaleType);
            // Decode to the nearest power of two scaling factor.
            options.inJustDecodeBounds = false;
            options.inSampleSize = calculateInSampleSize(actualWidth, actualHeight, desiredWidth, desiredHeight);

            // Do the actual decoding
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            // If necessary, scale down to the maximal acceptable size.
            if (bitmap != null && (bitmap.getWidth() > desiredWidth || bitmap.getHeight() > desiredHeight)) {
                final Bitmap scaledBitmap =
                        Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, true);
                // The intermediate bitmap is recycled only after the scaled copy exists.
                bitmap.recycle();
                bitmap = scaledBitmap;
            }
        }
        return bitmap;
    }

    /**
     * Any value other than aspectFit, aspectFill or center, including null, becomes FIT_XY.
     */
    private static ImageView.ScaleType parseScaleType(String resizeMode) {
        if ("aspectFit".equals(resizeMode)) {
            return ImageView.ScaleType.FIT_CENTER;
        } else if ("aspectFill".equals(resizeMode)) {
            return ImageView.ScaleType.CENTER_CROP;
        } else if ("center".equals(resizeMode)) {
            return ImageView.ScaleType.CENTER;
        } else {
            return ImageView.ScaleType.FIT_XY;
        }
    }

    /**
     * Parameters are height then width; nothing is sent unless the element registered a load
     * event.
     */
    private void sendLoadEvent(int height, int width) {
        if(mEvents != null && mEvents.containsKey("load")) {
            LynxDetailEvent event =  new LynxDetailEvent(getSign(), "load");
            event.addDetail("height", height);
            event.addDetail("width", width);
            getLynxContext().getEventEmitter().sendCustomEvent(event);
        }
    }

    /**
     * Unlike the load event, this is sent without checking which events the element registered.
     */
    private void sendErrorEvent(String msg) {
        LynxDetailEvent event =  new LynxDetailEvent(getSign(), "error");
        event.addDetail("errMsg", msg);
        getLynxContext().getEventEmitter().sendCustomEvent(event);
    }

    protected LynxGifView createGifView(Context context) {
        return new LynxGifView(context, this);
    }

    protected View createView(Context context) {
        return createGifView(context);
    }

    /**
     * A view counts as gone when it is null or its context is a finishing Activity; views with any
     * other context type count as alive.
     */
    private boolean isViewAlive(View view) {
        if (view == null) {
            return false;
        }
        if (view.getContext() instanceof Activity && ((Activity) view.getContext()).isFinishing()) {
            return false;
        }
        return true;
    }

    /**
     * Runs on the calling thread. If the payload cannot be decoded, the bitmap is null, getHeight
     * throws, and the catch clears the image, sends an error event and logs.
     */
    private void loadDataImage(String url) {
        try {
            Bitmap bitmap = DataUriDecoder.decodeToBitmap(url, mView.getScaleType());
            mView.setImageBitmap(bitmap);
            sendLoadEvent(bitmap.getHeight(), bitmap.getWidth());
        } catch (Exception e) {
            mView.setImageBitmap(null);
            sendErrorEvent(e.getMessage());
            Logger.error("lynx-adsdk", "decode image error: "+e.getMessage());
        }
    }

    private void loadNetworkImage(String url) {
        // Asynchronous; the scale type is read when the request starts, so a later objectFit
        // change does not affect a load already in flight.
        ImageRequest.from(url).key(key).scaleType(mView.getScaleType()).load(new ImageLoadListener() {
            @Override
            public void onFailed(int statusCode, String message, Throwable throwable) {
                // Sent whatever the current source is, with a fixed message when no throwable is
                // given.
                sendErrorEvent(throwable != null ? throwable.getMessage() : "Load image failed!");
            }

            @Override
            public void onSuccess(ImageResponse response) {
                // A response for a source other than the latest is ignored, so a slow earlier
                // request cannot overwrite a newer image.
                if (isViewAlive(mView) && response != null && response.getData() != null && response.getUrl().equals(source)) {
                    if (response.isGif()) {
                        Logger.debug("lynx-adsdk", "load gif image success: " + response.getUrl());
                        // GIF responses carry raw bytes for the GIF player, and this branch sends
                        // no load event.
                        mView.setGifData((byte[]) response.getData(), false);
                    } else {
                        Logger.debug("lynx-adsdk", "load other image success: " + response.getUrl());
                        // Non-GIF responses carry an already decoded Bitmap.
                        Bitmap bitmap = (Bitmap) response.getData();
                        mView.setImageBitmap(bitmap);
                        sendLoadEvent(bitmap.getHeight(), bitmap.getWidth());
                    }
                }
            }
        });
    }

    @LynxProp(name = "key")
    public void setKey(String key) {
        // Only later network loads use the new key; an image already shown is not reloaded.
        this.key = key;
    }

    public void setSource(String source) {
        // Null or empty clears the image and the remembered source.
        if (source == null || source.isEmpty()) {
            mView.setImageBitmap(null);
            this.source = null;
            return;
        }
        // An unchanged source is a no-op, so setting the same prop again triggers no reload.
        if (source.equals(this.source)) {
            Logger.debug("lynx-adsdk", "image need not render: "+this.source);
            return;
        }
        Logger.debug("lynx-adsdk", "render image with source: "+source);
        // The source is stored before parsing, so a source that fails to parse or has an
        // unsupported scheme still makes an identical later set a no-op.
        this.source = source;
        Uri uri;
        try {
            uri = Uri.parse(source);
        } catch (Exception e) {
            mView.setImageBitmap(null);
            Logger.error("lynx-adsdk", "image uri parse error: "+e.getMessage());
            return;
        }
        if ("data".equals(uri.getScheme())) {
            loadDataImage(this.source);
        } else if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            loadNetworkImage(this.source);
        } else {
            // Only logged; the previously shown image stays in place.
            Logger.error("lynx-adsdk", "image uri not support: "+uri);
        }
    }

    public void setLoopCount(int loopCount) {

    }

    public void setRepeat(boolean isRepeat) {

    }

    public void setCoverStart(boolean coverStart) {

    }

    public void setObjectFit(String objectFit) {
        // Applied to the view immediately; the image is not reloaded.
        mView.setScaleType(parseScaleType(objectFit));
    }

    public void setBlurRadius(String blurRadius) {

    }

    public void setPlaceholder(String placeholder) {

    }

    public void setPreFetchHeight(String preFetchHeight) {

    }

    public void setPreFetchWidth(String preFetchWidth) {

    }

    public void setCapInsets(String capInsets) {

    }

    private static final class DataUriDecoder {

        /**
         * Decodes a Data URI into a bitmap at its natural size.
         *
         * @param dataUri The URI to be decoded
         * @param scaleType The scale type of the target view
         * @return The decoded bitmap, or null if the data cannot be decoded.
         */
        static Bitmap decodeToBitmap(String dataUri, ImageView.ScaleType scaleType) {
            return decodeScaledBitmap(0, 0,  scaleType, Bitmap.Config.ARGB_8888, decodeDataUri(dataUri));
        }

        /**
         * Any input not starting with "data:" yields an empty array. Otherwise the payload is
         * everything after the first comma and the header everything before it.
         */
        private static byte[] decodeDataUri(String dataUri) {
            if (dataUri == null || !dataUri.startsWith("data:")) {
                return new byte[0];
            }
            final int firstComma = dataUri.indexOf(",");
            final String data = dataUri.substring(firstComma + 1);
            final String header = dataUri.substring(0, firstComma);
            boolean isBase64 = isBase64Header(header);
            if (isBase64) {
                return Base64.decode(data, Base64.DEFAULT);
            } else {
                // Non-base64 payloads are percent-decoded, and the bytes come from the platform
                // default charset.
                return Uri.decode(data).getBytes();
            }
        }

        /**
         * True only when the last ";"-separated header part is exactly "base64":
         * "data:image/png;base64" passes, "data:image/png;base64;x" and "data:image/png" do not.
         */
        private static boolean isBase64Header(String header) {
            if (!header.contains(";")) {
                return false;
            }
            String[] parts = header.split(";");
            String part = parts[parts.length - 1];
            return part.equals("base64");
        }

    }

}
