package com.dalvilix.wd.platform;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dalvilix.wd.oppo.platform.CWD4Oppo;
import com.dalvilix.wd.oppo.platform.EWD4Oppo;
import com.dalvilix.wd.oppo.platform.UWD4Oppo;
import com.dalvilix.wd.server.WdStubServer;
import com.nearme.gamecenter.GameCenterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;

/**
 * The app's start (README): the wrapper's server stand-in on a free port and an account signed in to
 * the game-centre stand-in, then each host activity launched and its looper run five minutes on,
 * printing what its start did (the union init's login answer, the "play5" report).
 * Run: mvn -B -q test -Dtest=HostsStart
 */
@RunWith(RobolectricTestRunner.class)
public class HostsStart {

    @Test
    public void start() throws Exception {
        WdStubServer server = HostsTest.startServer();
        GameCenterService.signIn("player");
        ShadowLog.stream = System.out;
        for (Class<? extends Activity> host : List.of(CWD4Oppo.class, EWD4Oppo.class, UWD4Oppo.class)) {
            System.out.println("=== " + host.getSimpleName());
            Robolectric.buildActivity(host).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
            boolean reports = host != EWD4Oppo.class; // Egret's start sends no "play5"
            for (int i = 0; reports && i < 600 && ShadowLog.getLogsForTag(host.getSimpleName()).stream()
                    .noneMatch(log -> log.msg.startsWith("isSuc:")); i++) {
                Thread.sleep(50);
            }
        }
        server.stop();
        GameCenterService.reset();
        ShadowLog.stream = null;
    }
}
