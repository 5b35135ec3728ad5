/*
 * Gates entry to the app behind a Facebook login. onCreate sets up the login button with the
 * configured app id and read scope. Each onResume either opens a session for read, shows the
 * birthday error, or forwards to a content activity chosen from the route. Every lifecycle
 * callback is forwarded to AppFBUiLifecycleHelper, which is built in onCreate before any of them
 * runs. The target activity gets the incoming deep-link URI, and this activity then finishes.
 */
package com.evratia.horoscopes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.evratia.horoscopes.fb.AppFBUiLifecycleHelper;
import com.evratia.horoscopes.utils.Logging;
import com.evratia.horoscopes.utils.Registry;
import com.evratia.horoscopes.utils.ScheduleNotifications;
import com.evratia.horoscopes.utils.StringUtils;

public class AuthorizationActivity extends Activity {

    private String TAG = "AuthorizationActivity";

    private AppFBUiLifecycleHelper fbUIHelper;
    
    /**
     * While this is false, an opened session goes straight to openNextActivity and the
     * user_birthday permission is never checked.
     */
    private static boolean CHECK_BIRTHDAY_PERMISSION = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Only the Facebook helper receives the saved bundle; the base Activity is created as if
    	// fresh.
    	super.onCreate(null);	
        Logging.log(TAG, "onCreate...");
        
        // The other callbacks all dereference fbUIHelper, so it has to be created here first.
        fbUIHelper = new AppFBUiLifecycleHelper(this, null);
        fbUIHelper.onCreate(savedInstanceState);
        GoogleAnalytics.getInstance(AuthorizationActivity.this).setDebug(Registry.getConfig().isDebug());
        GAServiceManager.getInstance().setDispatchPeriod(20);
                
        setContentView(R.layout.view_authorization);
    	
	    LoginButton authButton = (LoginButton)findViewById(R.id.login_button);	    
	    authButton.setApplicationId(Registry.getConfig().getFBAppId());	    
	    authButton.setReadPermissions(Registry.getConfig().getFBAppReadScope());

        ScheduleNotifications.shedule(this);
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so that the login flow's result reaches the Facebook helper.
        fbUIHelper.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        fbUIHelper.onResume();     
        // The active session is dereferenced without a null check, so one is expected to exist by
        // this point.
        Session session = Session.getActiveSession();	              
        Logging.log(TAG, "onResume..." + session.getPermissions().toString());
	    // onResume runs again when the login flow returns, so this choice is re-evaluated on each
	    // return.
	    if (!session.isOpened()) {		   
	    	Session.OpenRequest openRequest = new Session.OpenRequest(this);			    
			openRequest.setPermissions(Registry.getConfig().getFBAppReadScope());
		    // Failures to open are swallowed, and the login button screen stays up so the user can
		    // retry.
		    try {
		    	Session.getActiveSession().openForRead(openRequest);
		    } catch (Exception e) {
		    	// Do nothing.
		    }		
	    } else if (CHECK_BIRTHDAY_PERMISSION && !session.isPermissionGranted("user_birthday")) {
	      	showError();
	    } else {
	    	openNextActivity();
	    }
    }
    
    private void requestPermissions() {
        Session session = Session.getActiveSession();      
        // Asks again for the whole configured read scope, not only user_birthday.
        Session.NewPermissionsRequest permissionRequest  = new Session.NewPermissionsRequest(this, Registry.getConfig().getFBAppReadScope());
        session.requestNewReadPermissions(permissionRequest );
     }
    
    private void showError() {
        Logging.log(TAG, "showError...");
        new AlertDialog.Builder(this)
        	.setTitle("Error")
	        .setMessage("Sorry, Birthday permission is required to "
	            + " calculate your sign")
	        .setNegativeButton("Cancel", null)
	        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
	          // "Try Again" re-requests permissions, while "Cancel" closes the dialog with no
	          // further action.
	          public void onClick(DialogInterface d, int which) {
	        	  requestPermissions();
	          }
	        })
	        .show();
    }

    private void openNextActivity() {
        Logging.log(TAG, "openNextActivity...");
        // Skips launching once finish() has already been called.
        if (!isFinishing()) {
        	Uri targetUri = getIntent().getData();
        	Class<?> klass = ReadingActivity.class;
        	String route = StringUtils.getRoute(this);
        	// indexOf == 0 is a prefix test, checked in order: "/compatibility/x" goes to
        	// CompatibiltyActivity and "/tarot" to TarotActivity. Any other route, such as
        	// "/daily", stays on ReadingActivity.
        	if (route.indexOf("/compatibility") == 0) {
        		klass = CompatibiltyActivity.class;
        	} else 
        	if (route.indexOf("/dailyluckynumber") == 0) {
        		klass = NumbersActivity.class;
        	} else
		    if (route.indexOf("/tarot") == 0) {
		        klass = TarotActivity.class;
		    }
        	Intent intent = new Intent(this, klass);
        	// The incoming data URI is passed on unchanged so the target reads the same deep link,
        	// and the no-animation flag hides the hop through this screen.
        	intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).setData(targetUri);
        	startActivity(intent);
        	Registry.trackDeepLink(targetUri);
        	// Finishing removes this screen from the back stack, so Back from the target does not
        	// return to login.
        	finish();
        }
    }
    
    @Override 
    protected void onDestroy() {
    	Logging.log(TAG, "onDestroy...");
        super.onDestroy();
        fbUIHelper.onDestroy();
   }
    
    @Override 
    protected void onPause() {
    	Logging.log(TAG, "onPause...");
        super.onPause();
        fbUIHelper.onPause();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        fbUIHelper.onSaveInstanceState(outState);
    }

}
