/*
 * Tests that the Lynx video element reaches the ad's player only through the page's shared data: a
 * MaterialMeta, a soft reference to a NativeExpressHolder wrapping the VideoController, and the
 * TTLynxView that receives render results. Player callbacks come back as page events with sign 5,
 * read through the image test's events(). The cases are forwarding until the element is detached,
 * a player error, and contexts whose shared data is missing or whose reference was cleared.
 */
package com.bytedance.sdk.openadsdk.core.lynx;

import static com.bytedance.sdk.openadsdk.core.lynx.LynxUiImageTest.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.bykv.vk.openvk.component.video.api.controller.VideoController;
import com.bytedance.sdk.openadsdk.core.model.MaterialMeta;
import com.bytedance.sdk.openadsdk.core.nativeexpress.NativeExpressHolder;
import com.lynx.tasm.behavior.LynxContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.SoftReference;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LynxVideoAdapterTest {

    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final MaterialMeta meta = new MaterialMeta();
    private final TTLynxView page = new TTLynxView(activity);
    private VideoController player;
    private SoftReference<NativeExpressHolder> holderRef;
    private LynxContext lynxContext;

    @Before
    public void setUp() {
        // Judging by the events asserted below, progress stops at 3000 and then onCompleted
        // follows, while a controller built with 0 reports onError on play.
        player = new VideoController(3000);
        holderRef = new SoftReference<>(new NativeExpressHolder(player));
        // The test plays the renderer: the page's shared data is set before its elements are made.
        lynxContext = new LynxContext(activity);
        lynxContext.putSharedData("_material_meta", meta);
        lynxContext.putSharedData("_video_controller_provider_ref", holderRef);
        lynxContext.putSharedData("_render_result_provider", page);
    }

    /**
     * Only a LynxContext gets an event reporter, and a plain activity context leaves the element
     * without one. Setting the element as an activity's content view attaches it to a window, and
     * idling runs whatever the attach posted.
     */
    private static LynxVideoAdapter attach(Context context) {
        LynxVideoAdapter video = new LynxVideoAdapter(context);
        if (context instanceof LynxContext) {
            video.setVideoEventReporter(new VideoEventReporter((LynxContext) context, 5));
        }
        Robolectric.setupActivity(Activity.class).setContentView(video);
        shadowMainLooper().idle();
        return video;
    }

    @Test
    public void videoElementReportsThePlayerUntilDetached() {
        LynxVideoAdapter video = attach(lynxContext);
        assertSame(video, page.getRenderResultListener());

        player.play();
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        video.pause();
        player.play();
        // A seek with false sends no progress event, while seek(1500, true) reports 1500 at once.
        video.seek(500, false);
        video.seek(1500, true);
        // Two seconds later there is one tick to 2500, then progress is capped at 3000 and
        // onCompleted follows.
        shadowMainLooper().idleFor(Duration.ofSeconds(2));
        video.setMuted(true);
        video.setPoster("https://cdn.example/cover.jpg");
        assertEquals(List.of("onPlay sign=5 {}", "onProgressChange sign=5 {progress=1000}", "onPause sign=5 {}",
                "onPlay sign=5 {}", "onProgressChange sign=5 {progress=1500}",
                "onProgressChange sign=5 {progress=2500}", "onProgressChange sign=5 {progress=3000}",
                "onCompleted sign=5 {}"), events());
        assertTrue(player.isMute());
        assertEquals("https://cdn.example/cover.jpg", meta.getVideoInfo().getCoverUrl());

        ((ViewGroup) video.getParent()).removeView(video);
        player.play();
        // Still 8 events: once removed from its parent, the element no longer hears the player.
        assertEquals(8, events().size());
    }

    @Test
    public void playerErrorIsReported() {
        player = new VideoController(0);
        // The shared data is replaced before attach, so the element picks up this holder instead
        // of the one from setUp.
        lynxContext.putSharedData("_video_controller_provider_ref", new SoftReference<>(new NativeExpressHolder(player)));
        attach(lynxContext);
        player.play();
        assertEquals(List.of("onError sign=5 {}"), events());
    }

    @Test
    public void withoutSharedDataOrWithAClearedControllerNothingReachesAPlayer() {
        // After clear, lynxContext's reference yields nothing; the second context has no shared
        // data, and the third is a plain activity.
        holderRef.clear();
        for (Context context : new Context[]{lynxContext, new LynxContext(activity), activity}) {
            LynxVideoAdapter video = attach(context);
            video.pause();
            video.seek(1000, true);
            video.setMuted(true);
            video.setPoster("https://cdn.example/cover.jpg");
        }
        player.play();
        // None of the three elements reached the player: it is not muted, and playing it sends no
        // events.
        assertFalse(player.isMute());
        assertTrue(events().isEmpty());
    }
}
