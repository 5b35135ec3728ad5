package com.evratia.horoscopes.host;

import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from its launcher under Robolectric (its host here), with the deep link given in
 * -Dlink, prints each screen it reaches and writes a screenshot of the last one (-Dscreenshot,
 * target/screen.png by default). Run by surefire: mvn -q test -Dtest=Start [-Dlink=...].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost(true);
        // An empty -Dlink means no deep link: a plain launcher start.
        String link = System.getProperty("link", "");
        host.launch(link.isEmpty() ? null : Uri.parse(link));
        String screenshot = System.getProperty("screenshot", "target/screen.png");
        // Taken before stop, while the last activity is still alive and laid out.
        AppHost.screenshot(host.current(), new File(screenshot));
        host.stop();
        System.out.println("screenshot: " + screenshot);
    }
}
