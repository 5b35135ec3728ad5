package com.evratia.horoscopes.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evratia.horoscopes.SplashActivity;
import com.evratia.horoscopes.config.ConfigRuntime;
import com.evratia.horoscopes.services.HoroscopeService;
import com.evratia.horoscopes.utils.Registry;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;

/**
 * The system's part of running the app under Robolectric, which starts no activity or service by
 * itself: it starts the API replacement and points the app at it, starts each activity and service
 * the app asks for, lets timers run and idles the main looper. Facebook's login can't be reached:
 * in its place the session opens from the local token of a user the API replacement knows,
 * granting the read scope and publish_actions.
 */
public class AppHost {
    public final ApiServer server;
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    public String token = "local-token";
    /**
     * Copied into an ArrayList because the config's list is fixed-size and could not take
     * publish_actions.
     */
    public final List<String> permissions = new ArrayList<String>(Registry.getConfig().getFBAppReadScope());
    private final boolean print;

    public AppHost(boolean print) throws Exception {
        this.print = print;
        permissions.add("publish_actions");
        server = new ApiServer(0);
        // Set before anything is launched; ConfigRuntime reads the property on every call, so
        // every request goes to this server.
        System.setProperty(ConfigRuntime.API_URL_PROPERTY, server.getURL());
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher activity, with a deep link when one is given, and plays on until the app settles. */
    public Activity launch(Uri link) {
        // No link gives a plain launcher start; a link gives a VIEW intent carrying it.
        Intent intent = new Intent(link == null ? Intent.ACTION_MAIN : Intent.ACTION_VIEW, link);
        startActivity(intent.setClass(app(), SplashActivity.class));
        return settle();
    }

    /** Starts an activity as the app would, and plays on until the app settles. */
    public Activity start(Intent intent) {
        startActivity(intent);
        return settle();
    }

    public Activity current() {
        // null before the first start; otherwise the newest activity, the one on top.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Plays the system's part until the app has asked for nothing for 1.5 s (at most 30 s). */
    public Activity settle() {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 30000;
        // Each time work is found, the quiet clock restarts. The 30 s deadline ends apps that
        // never stop asking, such as repeating timers.
        while (System.currentTimeMillis() - quietSince < 1500 && System.currentTimeMillis() < deadline) {
            // Idling first runs the posted work, which may queue the next service or activity.
            shadowOf(Looper.getMainLooper()).idle();
            Intent service = shadowOf(app()).getNextStartedService();
            // Services are taken before activities. An activity is taken only when no service
            // waits, and otherwise stays queued for a later round.
            Intent activity = service == null ? shadowOf(app()).getNextStartedActivity() : null;
            if (service != null) {
                runService(service);
            } else if (activity != null) {
                startActivity(activity);
            } else {
                // Nothing is queued: wait 50 ms for background work to post more, without
                // restarting the quiet clock.
                sleep(50);
                continue;
            }
            quietSince = System.currentTimeMillis();
        }
        return current();
    }

    /**
     * Runs the app's service. Android parcels a broadcast when it is sent, so later changes to the
     * service's reused intent don't reach it; Robolectric hands on the same object, so the copy is
     * made here. Services of other apps (Google Play's) are not on this device.
     */
    public void runService(Intent intent) {
        // Intents with no component, or for any other class, are dropped.
        if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(HoroscopeService.class.getName())) {
            if (print) System.out.println("not on this device: " + intent);
            return;
        }
        HoroscopeService service = new HoroscopeService() {
            @Override
            public void sendBroadcast(Intent broadcast) {
                super.sendBroadcast(new Intent(broadcast));
            }
        };
        // A fresh service object for each intent, so nothing carries over; one command with start
        // id 1, then destroy.
        IntentServiceController.of(service, intent).create().startCommand(0, 1).destroy();
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        String name = intent.getComponent().getClassName();
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        // Facebook's login screen is never built. The session opens locally and the caller is
        // paused and resumed, as after returning from login. An activity must already be on the
        // stack, or previous.pause() throws.
        if (name.equals(LoginActivity.class.getName())) {
            logIn();
            previous.pause().resume();
            return;
        }
        // The old activity pauses before the new one is created and stops only after it is set up,
        // in Android's order.
        if (previous != null) {
            if (print) System.out.println(describe(previous.get()));
            previous.pause();
        }
        try {
            // setup() creates, starts and resumes the new activity and makes it visible.
            stack.add(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (previous != null) {
            previous.stop();
            // An activity that finished itself, such as a splash screen, is destroyed and leaves
            // the stack; the others stay below the new one.
            if (previous.get().isFinishing()) {
                previous.destroy();
                stack.remove(previous);
            }
        }
    }

    public void logIn() {
        Session session = new Session.Builder(app()).setApplicationId(Registry.getConfig().getFBAppId()).build();
        // token and permissions are public, so a test can change them before login starts.
        session.open(AccessToken.createFromExistingAccessToken(token, null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, permissions), null);
        // Made active so the app finds this session as Facebook's current one.
        Session.setActiveSession(session);
    }

    /** The activity and the texts it shows. */
    public static String describe(Activity activity) {
        StringBuilder texts = new StringBuilder(activity.getClass().getSimpleName() + ":");
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        // Hidden or off-screen views are skipped with their children, so only what a user would
        // see is listed.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    public static void screenshot(Activity activity, File file) throws IOException {
        View view = activity.getWindow().getDecorView();
        // The view must be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Ends the app: its activities are destroyed, and the API replacement stops. */
    public void stop() {
        if (print && current() != null) System.out.println(describe(current()));
        // Top first, so activities end in the reverse of their start order; the server stops last,
        // once nothing can call it.
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).pause().stop().destroy();
        }
        server.stop();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller of settle can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
