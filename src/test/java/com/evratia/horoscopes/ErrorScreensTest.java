/*
 * Checks two error screens. The no-data screen shows its message, and its reload button starts
 * AuthorizationActivity and finishes itself. With no active network, opening CompatibiltyActivity
 * as a signed-in user ends on NoInternerConnectionActivity showing its own message.
 */
package com.evratia.horoscopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ErrorScreensTest extends HostedTest {
    @Test
    public void anErrorScreenShowsItsMessageAndReloadOpensAuthorization() {
        NoDataAvailableActivity screen = Robolectric.setupActivity(NoDataAvailableActivity.class);
        assertEquals(app.getString(R.string.noDataAvailable),
                ((TextView) screen.findViewById(R.id.errorText)).getText().toString());
        screen.findViewById(R.id.reloadButton).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthorizationActivity.class.getName(), next.getComponent().getClassName());
        // Finishing keeps the error screen from staying under the authorization screen on the back
        // stack.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutANetworkAScreenOpensTheNoConnectionScreen() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network reported, open is expected to end on the no-connection screen,
        // and the cast below relies on that; any other screen fails with ClassCastException.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NoInternerConnectionActivity screen = (NoInternerConnectionActivity) open(CompatibiltyActivity.class);
        assertEquals(app.getString(R.string.noInternerConnection),
                ((TextView) screen.findViewById(R.id.errorText)).getText().toString());
    }
}
