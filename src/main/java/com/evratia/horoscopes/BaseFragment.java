/*
 * Base for the horoscope pager pages: it inflates the layout a subclass names, then sets up a
 * bottom banner ad, pull-to-refresh and a comment ("resolutions") widget. The comment JSON is
 * cached on the hosting BaseActivity, together with a lock flag. Every resumed page sits in one
 * static list, so when a response arrives, each listed page redraws from the activity's shared
 * JSON on the UI thread. Ads follow page visibility: setMenuVisibility loads and marks the page
 * visible, onResume reloads only pages already marked, and onPause and onDestroy pause and destroy
 * the ad. Pages can also show a facepile of friends, where tapping a face opens a feed dialog.
 */
package com.evratia.horoscopes;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;
import com.evratia.horoscopes.entities.Friend;
import com.evratia.horoscopes.entities.Stuff;
import com.evratia.horoscopes.entities.User;
import com.evratia.horoscopes.utils.Registry;
import com.evratia.horoscopes.utils.StringUtils;
import com.evratia.horoscopes.views.PullDownToRefreshScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseFragment extends Fragment {
	// Attributes
	public LinearLayout layout;
	/**
	 * Stays null until adInit finds a non-empty ad unit code and a placeholder, so each ad helper
	 * checks for null first.
	 */
	private PublisherAdView ad = null;
	/**
	 * Set only by setMenuVisibility(true) and cleared on pause and destroy, so a resume reloads
	 * the ad only for a page that has already been shown.
	 */
	private boolean isVisible = false;
	protected Stuff stuff;
	protected User user;
	/**
	 * Static so that one page's response handler can refresh every page currently resumed; a page
	 * is in this list between onResume and onPause.
	 */
	private static ArrayList<BaseFragment> resolutionsListeners = new ArrayList<BaseFragment>();

	// Implementations
	@Override
	public void onResume() {
		resolutionsListeners.add(this);
		if (isVisible) adLoad();
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		isVisible = false;
		adStopLoad();
		resolutionsListeners.remove(this);
	}

	@Override
	public void onDestroy() {
		adDestroy();
		isVisible = false;
		super.onDestroy();
	}

	/**
	 * Key under which this page's comments are read and posted; it needs user to be set, and
	 * subclasses override it.
	 */
	public String getResolutionsThread() {
		return user.sign;
	}

	/**
	 * Posts to the UI thread and redraws each listed page from the activity's cached JSON; each
	 * page has its own catch, so a page whose view is gone does not stop the rest.
	 */
	public void onResolutionsUpdateListener(final BaseActivity activity) {
		try {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (BaseFragment fragment : resolutionsListeners) {
						try {
							fragment.updateResolutions(activity
								.getResolutions());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * A page that the system recreates comes back through the default constructor; its fields
	 * come back from the state saved below.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			stuff = (Stuff) savedInstanceState.getSerializable("stuff");
			user = (User) savedInstanceState.getSerializable("user");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreate.
		outState.putSerializable("stuff", stuff);
		outState.putSerializable("user", user);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		// The layout field must be assigned first, because all three calls below look up views
		// inside it.
		layout = (LinearLayout) inflater.inflate(getBaseLayoutId(), null);
		adInit();
		setupPullToRefreshScrollView();
		setResolutions();
		return layout;
	}

	/**
	 * Cancelling or failing the dialog gives null values or no post_id, so the toast appears only
	 * for a post that went through.
	 */
	protected void feed(String feed, String to) {
		final Activity activity = getActivity();
		final Bundle params = getFeedsBundle(feed, to);

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(
						getActivity(), Session.getActiveSession(), params))
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {
							@Override
							public void onComplete(Bundle values,
								FacebookException error) {
								if (values != null) {
									String postId = values.getString("post_id");
									if (postId != null) Toast.makeText(
										getActivity(),
										"Wall post succesfully sent",
										Toast.LENGTH_SHORT).show();
								}
							}
						}).build();
					feedDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * All or nothing: a bad JSON string or any missing key clears the bundle, so callers get
	 * either all five keys plus "to", or an empty bundle.
	 */
	private Bundle getFeedsBundle(String feed, String to) {
		Bundle params = new Bundle();
		String[] feedKeys = new String[] { "caption", "description",
			"picture", "name", "link" };

		try {
			JSONObject json = new JSONObject(feed);
			for (String key : feedKeys)
				params.putString(key, json.getString(key));
			params.putString("to", to);
		} catch (Exception e) {
			params.clear();
		}

		return params;
	}

	/**
	 * getActivity can be null once the page is detached, so both spinner helpers check it first.
	 */
	private void showResolutionPublicationProcess() {
		BaseActivity activity = (BaseActivity) getActivity();
		if (activity != null) activity.showSpinner(R.string.sending);
	}

	private void hideResolutionPublicationProcess() {
		BaseActivity activity = (BaseActivity) getActivity();
		if (activity != null) activity.hideSpinner();
	}

	/**
	 * The layout may have no refresh view; when it does, the pull indicator is closed at once and
	 * the activity reloads the horoscope.
	 */
	protected void setupPullToRefreshScrollView() {
		final PullDownToRefreshScrollView widget = (PullDownToRefreshScrollView) layout
			.findViewById(R.id.pull_to_refresh_scrollview);
		if (widget != null) widget
			.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
				@Override
				public void onRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
					refreshView.onRefreshComplete();
					BaseActivity activity = (BaseActivity) getActivity();
					activity.reloadHoroscope();
				}
			});
	}

	/**
	 * Builds the comment widget only when the layout has a container and the user is known. The
	 * typed-comment button and the two quick-phrase buttons share one listener, which tells them
	 * apart by view type. The widget ends with a plain load that shows cached or fetched comments.
	 */
	protected void setResolutions() {
		final LinearLayout widget = (LinearLayout) layout
			.findViewById(R.id.widgetResolutions);
		// Shared by every click on this widget, so the first status callback to fire removes all
		// callbacks registered so far from the active session.
		final List<Session.StatusCallback> callbacks = new ArrayList<Session.StatusCallback>();

		if ((widget != null) && (user != null)) {
			widget.removeAllViews();

			LinearLayout widgetContent = (LinearLayout) getActivity()
				.getLayoutInflater().inflate(R.layout.widget_resolutions,
					widget, false);

			SmartImageView ico = (SmartImageView) widgetContent
				.findViewById(R.id.resolutionIco);
			ico.setImageUrl(user.getSquarePic());

			View.OnClickListener onMakeCommentClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String comment;

					// check for button the user typed her/his own comment
					if (v instanceof ImageButton) {
						EditText edit = (EditText) widget
							.findViewById(R.id.resolutionEdit);
						comment = edit.getText().toString().trim();
						edit.setText("");
						edit.clearFocus();
					} // otherwise new comment is left or right button text
					else {
						comment = ((Button) v).getText().toString().trim();
					}

					final String userComment = comment;
					Session.StatusCallback statusCallback = new Session.StatusCallback() {
						@Override
						public void call(Session session, SessionState state,
							Exception exception) {
							// Without publish_actions nothing is posted, but the callbacks are
							// still removed below.
							if (session.getPermissions().contains(
								"publish_actions")) {
								// send the users resolution comment
								if (getActivity() != null) {
									showResolutionPublicationProcess();
									asyncLoadResolutions(widget,
										getResolutionsThread(), userComment);
								}
							}
							// since the session StatusCallback may be called
							// multiple times, you should remove the statusCallback
							// from the session, or keep track of whether you need to
							// continue to add it everytime you augment the session's
							// permissions
							for (Session.StatusCallback callback : new ArrayList<Session.StatusCallback>(callbacks)) {
								Session.getActiveSession().removeCallback(
									callback);
								callbacks.remove(callback);
							}
						}
					};
					callbacks.add(statusCallback);

					// ask for the permission to publish resolutions if has
					// typed a comment
					if (userComment.length() > 0) {
						BaseActivity activity = (BaseActivity) getActivity();
						activity.askPublishActionsPermissions(
							Session.getActiveSession(), statusCallback);
					}
				}
			};

			ImageButton commentBtn = (ImageButton) widgetContent
				.findViewById(R.id.resolutionButton);
			commentBtn.setOnClickListener(onMakeCommentClick);

			Button leftBtn = (Button) widgetContent
				.findViewById(R.id.resolutionQuickCommentsLeftButton);
			Button rightBtn = (Button) widgetContent
				.findViewById(R.id.resolutionQuickCommentsRightButton);

			// Each button gets a random phrase from its own string array, picked once each time
			// the widget is built.
			leftBtn.setText(getRandomQuickComment(true));
			rightBtn.setText(getRandomQuickComment(false));

			leftBtn.setOnClickListener(onMakeCommentClick);
			rightBtn.setOnClickListener(onMakeCommentClick);

			widget.addView(widgetContent);
			// Set after addView, replacing the inflated params with full width and content height.
			widgetContent
				.setLayoutParams(new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

			asyncLoadResolutions(widget, null, null);
		}
	}

	/**
	 * A thread plus a non-blank comment turns the request into a post; otherwise params stay empty
	 * and the request is a plain fetch. Cached JSON is drawn at once. Otherwise a request goes out
	 * only when none is in flight. On success the JSON is stored and all listed pages are
	 * notified, and the lock is cleared on success and on failure alike. When the lock is held,
	 * this page is redrawn from the in-flight response only if it is in the listener list by then.
	 */
	private void asyncLoadResolutions(LinearLayout widget, String thread,
		String comment) {
		final BaseActivity activity = (BaseActivity) getActivity();
		final RequestParams params = new RequestParams();

		if ((thread != null) && (comment != null)
			&& !comment.trim().equals("")) {
			// Today's date as a four-digit year, then two-digit month and day; Locale.US keeps the
			// digits ASCII, and adding 0 days leaves the date unchanged.
			SimpleDateFormat dfStamp = new SimpleDateFormat("yyyy-MM-dd",
				Locale.US);
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, 0);
			params.put("do", "postResolution");
			params.put("resolution", comment);
			params.put("thread", thread);
			params.put("date", dfStamp.format(cal.getTime()));
			// Must run before the cache read below, because the post request is only sent when
			// getResolutions returns null.
			activity.resetResolutions();
		}

		JSONObject json = activity.getResolutions();
		if (json != null) {
			try {
				updateResolutions(widget, json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			if (!activity.getResolutionsLock()) {
				activity.setResolutionsLock(true);
				Registry.makeResolutionsRequest(params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String response) {
							activity.setResolutionsLock(false);
							try {
								activity.setResolutions(new JSONObject(
									response));
								onResolutionsUpdateListener(activity);
							} catch (JSONException e) {
								e.printStackTrace();
								// On success the spinner is hidden instead by updateResolutions
								// when the pages redraw.
								hideResolutionPublicationProcess();
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							activity.setResolutionsLock(false);
							hideResolutionPublicationProcess();
						}
					});
			}
		}
	}

	/**
	 * A pager calls this when a page becomes the primary one; the ad loads first, then the flag
	 * lets later resumes reload it. Hiding the page does not pause the ad.
	 */
	@Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
		if (visible) {
			adLoad();
			isVisible = true;
		}
	}

	/**
	 * Uses the page's root view; a page whose view is destroyed throws here, and the caller's loop
	 * catches it.
	 */
	private void updateResolutions(JSONObject json) throws JSONException {
		updateResolutions(
			(LinearLayout) getView().findViewById(R.id.widgetResolutions),
			json);
	}

	/**
	 * Rebuilds the list from scratch. It expects a "resolutions" object that maps thread keys to
	 * arrays of {name, text, pic}. A missing thread key leaves the list empty, and a missing field
	 * throws after the earlier rows have been added.
	 */
	private void updateResolutions(LinearLayout widget, JSONObject json)
		throws JSONException {
		if (widget != null) {
			// Any redraw ends the "sending" spinner, including the one started by a post.
			hideResolutionPublicationProcess();

			LinearLayout commentsView = (LinearLayout) widget
				.findViewById(R.id.resolutionCommentsBox);
			commentsView.removeAllViews();

			JSONObject resolutions = json.getJSONObject("resolutions");
			if (resolutions.has(getResolutionsThread())) {
				JSONArray posts = resolutions
					.getJSONArray(getResolutionsThread());

				for (int i = 0; i < posts.length(); i++) {
					JSONObject item = posts.getJSONObject(i);
					LinearLayout row = (LinearLayout) getActivity()
						.getLayoutInflater().inflate(
							R.layout.widget_resolutions_item, commentsView,
							false);

					TextView name = (TextView) row
						.findViewById(R.id.resolutionItemName);
					TextView comment = (TextView) row
						.findViewById(R.id.resolutionItemComment);
					SmartImageView icon = (SmartImageView) row
						.findViewById(R.id.resolutionItemIcon);

					name.setText(item.getString("name"));
					comment.setText(item.getString("text"));
					icon.setImageUrl(StringUtils.fixUrl(item.getString("pic")));

					commentsView.addView(row);
				}
			}
		}
	}

	/**
	 * Math.random is in [0,1), so the cast index stays below the length: with 4 phrases, 0.8 gives
	 * 3.2, which truncates to 3. An empty array would throw.
	 */
	private String getRandomQuickComment(boolean isLeftButton) {
		int id = isLeftButton ? R.array.resolutionQuickCommentsDefaultLeft
			: R.array.resolutionQuickCommentsDefaultRight;
		String[] texts = getActivity().getResources().getStringArray(id);
		return texts[(int) (Math.random() * texts.length)];
	}

	/**
	 * The placeholder stays hidden behind a grey background until dfpAdListener reveals it on a
	 * successful load.
	 */
	protected void adInit() {
		if (stuff != null) {
			String adCode = stuff.ad_bottom;

			LinearLayout placeholder = (LinearLayout) layout
				.findViewById(R.id.bottomAdBTF);
			if (!adCode.equals("") && placeholder != null) {
				ad = new PublisherAdView(getActivity());
				ad.setAdSizes(AdSize.BANNER);
				ad.setAdUnitId(adCode);
				ad.setAdListener(dfpAdListener);
				placeholder.addView(ad);
				placeholder.setBackgroundColor(0xffeeeeee);
				placeholder.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * In debug builds the emulator is added as a test device, and the user's gender and birthday,
	 * when known, are sent as targeting.
	 */
	public void adLoad() {
		if (ad != null) {
			PublisherAdRequest.Builder publisherAdRequestBuilder = new PublisherAdRequest.Builder();

			if (Registry.getConfig().isDebug()) publisherAdRequestBuilder
				.addTestDevice(PublisherAdRequest.DEVICE_ID_EMULATOR);

			if (this.user != null) {
				publisherAdRequestBuilder.setGender(this.user.getGender());

				Date bday = this.user.getBirthDate();
				if (bday != null) publisherAdRequestBuilder.setBirthday(bday);
			}

			this.ad.loadAd(publisherAdRequestBuilder.build());
		}
	}

	protected void adResume() {
		if (ad != null) {
			ad.resume();
		}
	}

	/**
	 * Clearing the field makes every later ad call a no-op.
	 */
	protected void adDestroy() {
		if (ad != null) {
			ad.destroy();
			ad = null;
		}
	}

	protected void adStopLoad() {
		if (ad != null) ad.pause();
	}

	public abstract int getBaseLayoutId();

	/**
	 * Scale is densityDpi/160, and the result is truncated: at 320 dpi, 50dp gives 100px; at 240
	 * dpi, 54dp gives 81px.
	 */
	public int dpToPixels(float dp) {
		Resources r = getActivity().getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();
		float fpixels = metrics.densityDpi / 160f;
		float px = dp * fpixels;
		return (int) px;
	}

	/**
	 * Created with the instance; only a successful load reveals the placeholder, so a failed ad
	 * leaves it hidden.
	 */
	public AdListener dfpAdListener = new AdListener() {
		@Override
		public void onAdLoaded() {
			if (layout.findViewById(R.id.bottomAdBTF) != null) {
				layout.findViewById(R.id.bottomAdBTF).setVisibility(
					View.VISIBLE);
			}
		}
	};

	/**
	 * Does nothing when the container is missing or there are no friends. It shuffles the caller's
	 * list in place and shows as many 54dp cells as fit the screen width, e.g. 1080px at scale 3
	 * gives 1080/162 = 6 cells. The count shown is the smaller of that number and the number of
	 * friends.
	 */
	protected void setFacepile(int containerId, ArrayList<Friend> friends,
		String signName, final String feed) {
		LinearLayout widget = (LinearLayout) layout
			.findViewById(containerId);
		final double friendsCount = friends.size();

		if ((widget != null) && (friendsCount > 0)) {
			widget.removeAllViews();
			LinearLayout widgetContent = (LinearLayout) getActivity()
				.getLayoutInflater().inflate(R.layout.widget_facepile,
					widget, false);
			widget.addView(widgetContent);

			TextView titleView = (TextView) widgetContent
				.findViewById(R.id.facepileTitle);
			titleView.setText(getActivity().getString(R.string.facepileTitle,
				signName));

			titleView.setLayoutParams(new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

			widget.setLayoutParams(new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

			LinearLayout friendsView = (LinearLayout) widgetContent
				.findViewById(R.id.facepileFriends);

			LinearLayout.LayoutParams imgLayout = new LinearLayout.LayoutParams(
				dpToPixels(50), dpToPixels(50));

			// Each cell is 50dp for the face plus 20dp for the label; with the 4dp right margin
			// that makes the 54dp width used for fitCount.
			LinearLayout.LayoutParams friendLayout = new LinearLayout.LayoutParams(
				dpToPixels(50), dpToPixels(70));
			friendLayout.setMargins(0, 0, dpToPixels(4), 0);

			double fitCount = Math.floor(getResources()
				.getDisplayMetrics().widthPixels
				/ dpToPixels(54));

			// Build the facepile
			Collections.shuffle(friends, new Random(System.nanoTime()));
			for (int i = 0; (i < fitCount) && (i < friendsCount); i++) {
				final Friend friend = friends.get(i);
				LinearLayout friendView = new LinearLayout(getActivity());
				friendView.setLayoutParams(friendLayout);
				friendView.setOrientation(LinearLayout.VERTICAL);
				friendView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the feed dialog addressed to this friend's uid.
						feed(feed, friend.uid);
					}
				});

				SmartImageView img = new SmartImageView(getActivity());
				img.setLayoutParams(imgLayout);
				img.setBackgroundResource(R.drawable.shape_img_face);
				// A stock image shows until the friend's picture finishes loading.
				img.setImageResource(R.drawable.profile_square50);
				img.setImageUrl(friend.getSquarePic());

				TextView label = new TextView(getActivity());
				label.setText(friend.first_name);
				label.setHeight(dpToPixels(20));
				label.setGravity(Gravity.CENTER_HORIZONTAL);

				friendView.addView(img);
				friendView.addView(label);

				friendsView.addView(friendView);
			}
		}
	}
}
