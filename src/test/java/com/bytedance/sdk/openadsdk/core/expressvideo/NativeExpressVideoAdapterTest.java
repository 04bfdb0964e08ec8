/*
 * Builds the adapter for slot "901" and checks that its video model holds the same MaterialMeta
 * and that slot's code id, then that a listener set on the adapter is the one its expressView
 * returns.
 */
package com.bytedance.sdk.openadsdk.core.expressvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.bytedance.sdk.openadsdk.TTAdSlot;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.core.model.MaterialMeta;
import com.bytedance.sdk.openadsdk.core.multipro.model.VideoModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeExpressVideoAdapterTest {

    @Test
    public void buildsTheViewForTheSlotAndPassesItsModelAndListener() {
        MaterialMeta meta = new MaterialMeta();
        // Robolectric's application is the context, so no activity has to be started to build the
        // adapter.
        NativeExpressVideoAdapter adapter = new NativeExpressVideoAdapter(
                RuntimeEnvironment.getApplication(), meta, new TTAdSlot("901"));
        VideoModel model = adapter.getVideoModel();
        assertSame(meta, model.getMaterialMeta());
        assertEquals("901", model.getCodeId());

        TTNativeExpressAd.ExpressVideoAdListener listener = new TTNativeExpressAd.ExpressVideoAdListener() { };
        adapter.setVideoAdListener(listener);
        // The listener is read back from expressView, not from the adapter, so this checks that
        // the adapter passes it on to the view it built.
        assertSame(listener, adapter.expressView.getVideoAdListener());
    }
}
