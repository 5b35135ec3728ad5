/*
 * Base screen for the horoscope activities. It fetches each day's data through HoroscopeService
 * and shows it, along with upgrade prompts and banner ads. onResume registers a
 * HoroscopeDataReceiver and starts the service for the tags from getDayTags. The receiver
 * deserializes one map per tag and hands the set to onValidDataReceived, which fills user, reading
 * and stuff and builds the ads. Failures go to triggerErrorScreen. onCreate must run first because
 * onResume uses the pager, indicator, helper and interstitial it creates, and the receiver
 * registered in onResume is unregistered in onPause.
 */
package com.evratia.horoscopes;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.quantcast.measurement.service.QuantcastClient;
import com.evratia.horoscopes.entities.Reading;
import com.evratia.horoscopes.entities.Stuff;
import com.evratia.horoscopes.entities.User;
import com.evratia.horoscopes.exceptions.ForceUpgradeException;
import com.evratia.horoscopes.fb.Action;
import com.evratia.horoscopes.fb.AppFBUiLifecycleHelper;
import com.evratia.horoscopes.integration.Interstitial;
import com.evratia.horoscopes.services.HoroscopeService;
import com.evratia.horoscopes.utils.DBCache;
import com.evratia.horoscopes.utils.Logging;
import com.evratia.horoscopes.utils.Metrics;
import com.evratia.horoscopes.utils.Preferences;
import com.evratia.horoscopes.utils.Registry;
import com.evratia.horoscopes.utils.SerializeClass;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;
import org.openudid.OpenUDID_manager;

/**
 * Subclasses can override getLayoutRecourceId, getDayTags and onValidDataReceived to change the
 * layout, the requested tags and how the data is used.
 */
public abstract class BaseActivity extends FragmentActivity {
	
	/**
	 * It is an inner class so that it can reach the enclosing activity's methods. It reacts to two
	 * service messages: a splash message that shows a loading dialog, and a sync result that
	 * carries serialized maps and an error code.
	 */
	public class HoroscopeDataReceiver extends BroadcastReceiver {
		
		public static final String ACTION_RESP = "com.evratia.intent.action.MESSAGE_PROCESSED";
		private ProgressDialog progressDialog;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any dialog from an earlier splash message is closed before every message, so at most
			// one is on screen. After a sync result none remains.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			if (intent.getStringExtra(HoroscopeService.PARAM_OUT_MSG).equals(HoroscopeService.PARAM_OUT_MSG_SPLASH)) {
				progressDialog = ProgressDialog.show(context, null, BaseActivity.this.getString(R.string.loadingProgress));
			} else if (intent.getStringExtra(HoroscopeService.PARAM_OUT_MSG).equals(HoroscopeService.PARAM_OUT_MSG_HOROSYNC)) {
				// An intent without an error extra counts as success.
				int error = intent.getIntExtra(HoroscopeService.PARAM_OUT_MSG_HOROSYNC_ARG_ERROR, HoroscopeService.ERR_CODE_NO_ERRORS);
				
				if (error == HoroscopeService.ERR_CODE_NO_ERRORS) {
				
					String[] tags = BaseActivity.this.getDayTags();
					HashMap<String, HashMap<String, Object>> items = new HashMap<String, HashMap<String, Object>>();
					// Every tag must yield a map. The first tag that does not aborts the whole
					// update, so onValidDataReceived never gets a partial set. With the default
					// tags {"today"} the map holds one entry.
					for (String tag:tags) {
						Logging.log("onReceive: MSG_HOROSYNC", tag);

						HashMap<String,Object> item = (HashMap<String,Object>)SerializeClass.deserializeObject(intent.getByteArrayExtra(HoroscopeService.getHorosyncResponseTag(tag)));
						if(item!=null) {
							items.put(tag, item);
						}
						else {
							BaseActivity.this.triggerErrorScreen(NoDataAvailableActivity.class);
							return;
						}
					}
					try {
						BaseActivity.this.onValidDataReceived(items);
					}
					catch(ForceUpgradeException ex) {
						// The upgrade dialog is already showing, so only the ad placeholders are
						// hidden and the activity stays open behind the dialog.
						BaseActivity.this.findViewById(R.id.topAd).setVisibility(View.INVISIBLE);
						BaseActivity.this.findViewById(R.id.bottomAd).setVisibility(View.INVISIBLE);
					}
					catch(Exception ex) {
						// Covers anything else onValidDataReceived throws, such as a cast or
						// number-parse failure on the received data.
						Logging.log("onReceive: 1", ex.toString());
						BaseActivity.this.triggerErrorScreen(NoDataAvailableActivity.class);
					}
				}
				else if(error==HoroscopeService.ERR_CODE_NO_DATA) {
					Logging.log("onReceive: 1", "no data");
					BaseActivity.this.triggerErrorScreen(NoDataAvailableActivity.class);
				}
				else if(error==HoroscopeService.ERR_CODE_MAINTENANCE) {
					BaseActivity.this.triggerErrorScreen(MaintenanceActivity.class);
				}
				else if(error==HoroscopeService.ERR_CODE_INVALID_ACCESS_TOKEN) {
					BaseActivity.this.triggerErrorScreen(AuthorizationActivity.class);
				}
			} 
		}
	}
	
    final String EXTRAS_COMMENT = "COMMENT";
    
    /**
     * These four fields are set by onValidDataReceived from the "today" map. They stay null until
     * the first successful sync.
     */
    public User user;
    public Reading[] reading;
    public HashMap<String,Object> item;
    public Stuff stuff;
    /**
     * resetResolutions clears this value and its lock together, both in onCreate and before a
     * forced reload. Subclasses read and write them only through the accessors below.
     */
    private JSONObject resolutions;		
	private boolean resolutionsLock=false;
	/**
	 * Holds the dialog from showSpinner so that hideSpinner can dismiss it.
	 */
	private ProgressDialog spinner;
	
	ViewPager mPager;
    FragmentStatePagerAdapter mAdapter;
    
    /**
     * Banners created by onValidDataReceived. After adDestroy sets this to null, adLoad and
     * adStopLoad do nothing.
     */
    public ArrayList<PublisherAdView> ads;
    
    private AppFBUiLifecycleHelper fbUIHelper;
    
    HoroscopeDataReceiver receiver;
    
    protected Interstitial interstitial;
    CirclePageIndicator mIndicator;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// The session callback field is already set here because field initializers run before
    	// onCreate. Every lifecycle method below forwards to this helper.
    	fbUIHelper = new AppFBUiLifecycleHelper(this,onSessionStateChange);
    	
        fbUIHelper.onCreate(savedInstanceState);
        
        // init OpenUDID
        OpenUDID_manager.sync(this);
        
        // update layout
        setContentView(getLayoutRecourceId());

        Registry.makeTrackVisitRequest(this);
        resetResolutions();
        
        // The layout must contain these ids because onResume calls setVisibility on both views.
        mPager = (ViewPager) findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        
        ads = new ArrayList<PublisherAdView>();
        
        interstitial = new Interstitial(this);
        
    }
    
    /**
     * Any layout returned here also needs the topAd and bottomAd placeholders that
     * onValidDataReceived and the receiver look up.
     */
    public int getLayoutRecourceId() {
        return R.layout.layout_swipe;
    }
    
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fbUIHelper.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        fbUIHelper.onSaveInstanceState(outState);
    }
    
    public void showSpinner(int message) {
    	// It cannot be cancelled, so only hideSpinner closes it.
    	spinner = ProgressDialog.show(this, "", getString(message));
       	spinner.setCancelable(false);
       	Logging.log("XXX", "showSpinner "+spinner);
    }
    
    public void hideSpinner() {
		Logging.log("XXX", "hideSpinner "+spinner);
      	if(spinner!=null) {
       		spinner.dismiss();
       		spinner = null;
       	}
    }
    
    /**
     * Creates the banner and attaches it to the placeholder without requesting an ad; adLoad makes
     * the request.
     */
    protected PublisherAdView displayAd(LinearLayout placeholder, String adCode) {
    	    	
    	PublisherAdView result = new PublisherAdView(this);
    	result.setAdSizes(AdSize.BANNER);
    	result.setAdUnitId(adCode);
    	result.setAdListener(dfpAdListener);
    	placeholder.addView(result);
    	placeholder.setBackgroundColor(0xffeeeeee);
    	
    	return result;
    }
    
    protected PublisherAdView displayAd(int adResId, String adCode) {
    	// The view with this id must be a LinearLayout or the cast fails.
    	LinearLayout placeholder = (LinearLayout) findViewById(adResId);
    	return displayAd(placeholder,adCode);
    }
    
    /**
     * In debug builds the emulator is registered as a test device. When a user is known, gender
     * and birth date are added for targeting.
     */
    protected void adLoad(PublisherAdView ad) {
    	PublisherAdRequest.Builder publisherAdRequestBuilder = new PublisherAdRequest.Builder();
    	if(Registry.getConfig().isDebug()) {
    		publisherAdRequestBuilder.addTestDevice(PublisherAdRequest.DEVICE_ID_EMULATOR);
    	}
    	if(user!=null) {
    		publisherAdRequestBuilder.setGender(user.getGender());
    		Date bday = user.getBirthDate();
    		if(bday!=null) {
    			publisherAdRequestBuilder.setBirthday(bday);
    		}
    	}
    	ad.loadAd(publisherAdRequestBuilder.build());
    }
    
    protected void adDestroy() {
    	if(ads!=null) {
    		for(PublisherAdView ad : ads) {
    			ad.destroy();
    		}
    		ads = null;
    	}
    }
    
    /**
     * Called from doPostPageChangeActions, so each page change asks every banner for a fresh ad.
     */
    protected void adLoad() {
    	if(ads!=null) {
	    	for(PublisherAdView ad : ads) {
	    		adLoad(ad);
	    	}
    	}
    }
    
    protected void adStopLoad() {
    	if(ads!=null) {
	    	for(PublisherAdView ad : ads) {
	    		ad.pause();
	    	}
    	}
    }
    
    @Override
    protected void onResume() {    	
    	super.onResume();
    	
       	// With no network this finishes and opens the error screen, but the rest of onResume still
       	// runs.
       	if(!isNetworkConnected()) {
    		triggerErrorScreen(NoInternerConnectionActivity.class);
    	}
       	    	
        fbUIHelper.onResume();
        
        interstitial.AdLoad();
        
        // The pager and indicator are hidden until data arrives. Nothing in this class makes them
        // visible again.
        mPager.setVisibility(ViewPager.INVISIBLE);
        mIndicator.setVisibility(CirclePageIndicator.INVISIBLE);
        
        // Register the receiver
        IntentFilter filter = new IntentFilter(HoroscopeDataReceiver.ACTION_RESP);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A new receiver is made on each resume, matching the unregister call in onPause.
        receiver = new HoroscopeDataReceiver();
        registerReceiver(receiver,filter);
		
        // To start the service
		Intent in = new Intent(this, HoroscopeService.class);
		// Passing false lets the service serve cached data. reloadHoroscope passes true.
		syncHoroscopeUpdate(in,false);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	fbUIHelper.onDestroy();
    	interstitial.resetPagesCounter();
        adDestroy();
    }
    
    public void reloadHoroscope() {
    	resetResolutions();
    	Intent in = new Intent(this, HoroscopeService.class);
		syncHoroscopeUpdate(in,true);
    }
    
    /**
     * The UDID is attached only when OpenUDID reports it is ready; otherwise the request goes out
     * without it.
     */
    protected void syncHoroscopeUpdate(Intent in, boolean forceRecache) {
		in.putExtra(HoroscopeService.PARAM_IN_FORCE_RECACHE, forceRecache);
		in.putExtra(HoroscopeService.PARAM_IN_HOROSYNC_TAGS, getDayTags());	
		if(OpenUDID_manager.isInitialized()) {
			in.putExtra(HoroscopeService.PARAM_IN_HOROSYNC_UDID, OpenUDID_manager.getOpenUDID());
		}
		startService(in);
    }
    
    @Override
    protected void onPause() {
      super.onPause();
      fbUIHelper.onPause();
      
      // unregister receiver
      unregisterReceiver(receiver);
      // and close its loading dialog; the sync started on resume shows one again while it fetches
      if(receiver.progressDialog!=null) {
    	  receiver.progressDialog.dismiss();
      }
      
      adStopLoad();
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Paired with activityStop in onStop. Logging is on for every build that is not a release
        // build.
        QuantcastClient.activityStart(this, Registry.getConfig().getQuantcastKey(), null, null);  // Quantcast
        QuantcastClient.enableLogging(!Registry.getConfig().isRelease());
    }
    
    /**
     * Set by askPublishActionsPermissions and cleared by the session callback. While it is true,
     * onStop keeps the activity alive under the permission dialog.
     */
    private boolean isPublishActionsRequestInited = false;
    
    @Override
    protected void onStop() {
    	// The activity finishes whenever it stops, except while an interstitial or a
    	// publish-permission request covers it and is expected to return here.
    	if(!interstitial.isDisplayed() && !isPublishActionsRequestInited) {
    		 this.finish();
    	}
    	super.onStop();
    	QuantcastClient.activityStop();  // Quantcast
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
    
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
    	switch (item.getItemId()) {
    		case R.id.reading:
    			startActivity(new Intent(BaseActivity.this,ReadingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
    			break;
    		case R.id.compatibility:
    			startActivity(new Intent(BaseActivity.this,CompatibiltyActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
    			break;
    		case R.id.numbers:
    			startActivity(new Intent(BaseActivity.this,NumbersActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
    			break;
    		case R.id.tarot:
    			startActivity(new Intent(BaseActivity.this,TarotActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
    			break;
    		case R.id.ask:
    			startActivity(new Intent(BaseActivity.this,AskActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
    			break;
    		case R.id.settings:
    			// The readings go as an ArrayList extra, which is empty when reading is null.
    			Intent settingsIntent = new Intent(this,SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    			ArrayList<Reading> arrReading = new ArrayList<Reading>();
    			if(reading!=null)
    				Collections.addAll(arrReading,reading);
    			settingsIntent.putExtra("user",user).putExtra("reading", arrReading);
    			startActivity(settingsIntent);
    			break;
            default:
            	result = super.onOptionsItemSelected(item);
            	break;
    	}
    	return result;
    }
    
    /**
     * onValidDataReceived reads only the "today" entry, so a subclass that asks for more tags must
     * also override it to use them.
     */
    public String[] getDayTags() {
    	return new String[]{"today"};
    }
        
    public void onValidDataReceived(HashMap<String, HashMap<String, Object>> items) throws ForceUpgradeException {
    	item = items.get("today");
		user = (User)item.get("user");
		reading = (Reading[])item.get("signs");
		stuff = (Stuff)item.get("stuff");
		
		AlertDialog ad = null;
		boolean needExit = false;
		// Versions are compared as floats: for example app "1.2" against upgrade_forced "1.3"
		// gives 1.2 < 1.3, so the forced branch runs.
		float version = Float.parseFloat(Registry.getConfig().getAppVer(this));
		// An empty sign opens the sign selector, yet the method goes on to the upgrade checks.
		if(user.sign.length()<=0) {
			Intent signSelector = new Intent(BaseActivity.this,SignSelectorActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			ArrayList<Reading> arrReading = new ArrayList<Reading>();
    		if(reading!=null)
    			Collections.addAll(arrReading,reading);
			signSelector.putExtra("reading", arrReading);
			startActivity(signSelector);
		}
		// The forced check comes first, so the notify prompt appears only when no forced upgrade
		// applies and the preferences allow it.
		if(version<Float.parseFloat(stuff.upgrade_forced)) {
			needExit = true;
			ad = new AlertDialog.Builder(this).setTitle("Critical upgrade available").setMessage("Please upgrade the application").create();
		}
		else if(version<Float.parseFloat(stuff.upgrade_notify)) {
			if(Preferences.canNotifyUpgradeApp(this)) {
				ad = new AlertDialog.Builder(this).setTitle("Upgrade available").setMessage("New version of the application is available").create();
				// The button has no action of its own; pressing it just closes the dialog.
				ad.setButton(DialogInterface.BUTTON_NEUTRAL, "Remind me later", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
			}
		}
		if(ad!=null) {
			final BaseActivity activity = this;
			// Both dialogs open the store page for this package and then finish. If no app can
			// handle the URI, startActivity throws and a toast is shown.
			ad.setButton(DialogInterface.BUTTON_POSITIVE, "Download Now", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						Intent goToMarket = new Intent(Intent.ACTION_VIEW);
						goToMarket.setData(Uri.parse("market://details?id="+activity.getPackageName()));
						startActivity(goToMarket);
						activity.finish();
					}
					catch(Exception e) {
						Toast.makeText(activity, "No app can open the market", Toast.LENGTH_LONG).show();
					}
				}
			});
			// Non-cancelable, so Back cannot dismiss the prompt.
			ad.setCancelable(false);
			ad.show();
			
		}
		// Thrown after the dialog is shown, so the receiver hides the ads and the banner setup
		// below is skipped.
		if(needExit) {
			throw new ForceUpgradeException();
		}
		
		// Banners are built only while the list is empty, so later syncs reuse them. A bottom
		// banner appears only in AskActivity; other screens hide that slot.
		if(ads.size()==0) {
			if(!stuff.ad_top.equals("")) {
				ads.add(displayAd(R.id.topAd, stuff.ad_top));
		    }
					    
			if(!stuff.ad_bottom.equals("")) {
				if(AskActivity.class.isInstance(this)) {
					ads.add(displayAd(R.id.bottomAd, stuff.ad_bottom));
				} else {
					findViewById(R.id.bottomAd).setVisibility(View.GONE);
				}
			}
		}
    }
    
   	public AdListener dfpAdListener = new AdListener() {
   		@Override
   		public void onAdLoaded() {
   			// Inside the anonymous listener, getClass() names the listener class, not the
   			// activity.
   			Logging.log("onAdLoaded", "ad loaded: "+ getClass().toString());
   		}
   	};
  
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
       boolean result = true;
       switch (keyCode) {
       	case KeyEvent.KEYCODE_BACK:
       		// Back sends the whole task to the background instead of closing this screen.
       		moveTaskToBack(true);  
       		break;
       	default:
       		result = super.onKeyDown(keyCode, event);
       		break;
       }
       return result;
    }
    
    public void triggerErrorScreen(Class<?> cls) {
    	// Finishes before opening the error screen and drops the cache, so the next sync refetches
    	// from the service.
    	finish();
    	startActivity(new Intent(this,cls).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
		DBCache dbCache = new DBCache(this);
		dbCache.invalidateCache();
    }
    
    public Interstitial getInterstitial()  {
    	return interstitial;
    }
    
    /**
     * Runs on each page change: it records the impression, publishes queued actions if there are
     * any, reloads banners and lets the interstitial decide whether to show.
     */
    public static void doPostPageChangeActions(String metricsTrackImpresionTag, ArrayList<Action> actionsList, BaseActivity activity, String quantcastTrackImpresionTag) {
    	Metrics.trackImpression(metricsTrackImpresionTag,activity,quantcastTrackImpresionTag);
    	if (actionsList != null) {
			Action.publish(actionsList);
		}
		activity.adLoad();
		// show interstitial hook
		activity.getInterstitial().show(activity);
    }
    
    public void resetResolutions() {
    	setResolutions(null);
    	setResolutionsLock(false);
    }
    
	public void setResolutions(JSONObject json) {
		resolutions = json;
	}
	
	public JSONObject getResolutions() {
		return resolutions;
	}
	
	public void setResolutionsLock(boolean value) {
		resolutionsLock = value;
	}
	
	public boolean getResolutionsLock() {
		return resolutionsLock;
	}
	

    private Session.StatusCallback onSessionStateChange = new Session.StatusCallback() {
    	@Override
    	public void call(Session session,SessionState state,Exception exception) {
    		// Any state change clears the flag, whether the permission request was granted or
    		// failed.
    		isPublishActionsRequestInited = false;
    	}
    };
    
    public void askPublishActionsPermissions(Session session, Session.StatusCallback startCallback) {
    	
    	
    	try {
    		// The flag is set before the request so onStop will not finish the activity under the
    		// permission dialog. If the permission is already granted, the callback runs at once
    		// with a null state and exception.
    		isPublishActionsRequestInited = true;
    		if (!session.getPermissions().contains("publish_actions")) {
				Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(this,Arrays.asList("publish_actions"));
				session.addCallback(startCallback);
				session.requestNewPublishPermissions(request);
    		}
    		else {
    			startCallback.call(session,null,null);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private boolean isNetworkConnected() {
	  	ConnectivityManager cm = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
	    // True when the system reports an active network, false when there is none, for example in
	    // airplane mode.
	    return (cm.getActiveNetworkInfo() != null);
    }
}
