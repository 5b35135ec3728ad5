package com.evratia.horoscopes;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.evratia.horoscopes.host.AppHost;
import com.evratia.horoscopes.utils.Registry;
import com.facebook.Session;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the app in the host the start uses, against a fresh API replacement. Statics outside
 * Android's classes survive Robolectric's reset between tests: Facebook's session and the app's
 * shared HTTP client (whose pool keeps a connection per request without a handler) are cleared
 * here, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {
    public static final String SITE = "http://www.evratia.com/horoscopes";
    protected AppHost host;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        // activeSession and staticContext are Session fields and httpClient is a Registry field;
        // all three are set to null by reflection before each test.
        for (String name : new String[]{"activeSession", "staticContext", "httpClient"}) {
            Field field = (name.equals("httpClient") ? Registry.class : Session.class).getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        app = AppHost.app();
        host = new AppHost(false);
    }

    @After
    public void stopHost() {
        host.stop();
    }

    protected Activity launch(String path) {
        // A null path launches with no URI; otherwise the route is SITE plus path, e.g.
        // "/web/mobile/virgo".
        return host.launch(path == null ? null : Uri.parse(SITE + path));
    }

    /** Opens a screen of a signed-in user. */
    protected Activity open(Class<? extends Activity> cls) {
        host.logIn();
        return host.start(new Intent(app, cls));
    }

    /** The requests the API replacement received on a path. */
    protected List<String> requests(String path) {
        List<String> result = new ArrayList<String>();
        // Iterates a copy, so requests added during the loop cannot disturb it.
        for (String request : new ArrayList<String>(host.server.requests)) {
            // Matching on the path plus a space keeps a path from matching longer paths that start
            // with it.
            if (request.startsWith(path + " ")) {
                result.add(request);
            }
        }
        return result;
    }
}
