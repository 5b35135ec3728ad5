package com.evratia.horoscopes;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.evratia.horoscopes.utils.DBCache;
import com.evratia.horoscopes.utils.Logging;
import com.evratia.horoscopes.utils.Registry;

import java.util.ArrayList;

/**
 * The sign selector activity.
 */
public class SignSelectorActivity extends Activity {
    /**
     * On create.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.view_sign_selector );

        Intent i = getIntent();
        // Must run before ImageAdapter is built, since the adapter reads the sign names right
        // away.
        SettingsActivity.setReading( (ArrayList) i.getSerializableExtra( "reading" ) );

        GridView signList = (GridView) findViewById( R.id.gridview );
        signList.setAdapter( new ImageAdapter( this ) );
    }

    /**
     * Update sign.
     * @param context the context
     * @param sign    the sign
     */
    public void updateSign (final Context context, String sign) {
        // Not cancelable, so the user waits for the request; a failure closes it, so the user can
        // pick again.
        final ProgressDialog loading = new ProgressDialog( context );
        loading.show();
        loading.setContentView( new ProgressBar( context ) );
        loading.setCancelable( false );
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put( "sign", sign );
        params.put( "access_token", Registry.getFBAccessToken() );
        // Sends the sign and the Facebook token to the "change-sign" endpoint.
        client.post( Registry.getConfig().getAppApiURL() + "change-sign", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess (String response) {
                loading.dismiss();
                Intent intent = new Intent( context, ReadingActivity.class );
                intent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
                context.startActivity( intent );
            }

            @Override
            public void onFailure (Throwable error, String content) {
                loading.dismiss();
            }
        } );
    }

    /**
     * Gets res id.
     *
     * @param defType the def type
     * @param id the id
     * @return the res id
     */
    public int getResId (String defType, String id) {
        Logging.log( getLocalClassName(), "R." + defType + "." + id );
        // Gives 0 when no resource has that name, for example a sign without a "signs_" drawable.
        return getResources().getIdentifier( id, defType, getPackageName() );
    }

    /**
     * On pause.
     */
    @Override
    protected void onPause () {
        super.onPause();
        (new DBCache( this )).invalidateCache();
        finish();
    }

    /**
     * Controller for a grid view
     */
    public class ImageAdapter extends BaseAdapter {
        private Context mContext;
        private String[] signNames;

        /**
         * Instantiates a new Image adapter.
         *
         * @param c the c
         */
        public ImageAdapter (Context c) {
            mContext = c;
            signNames = SettingsActivity.getSignNames();
        }

        /**
         * Gets count.
         *
         * @return the count
         */
        public int getCount () {
            return signNames.length;
        }

        /**
         * Gets item.
         *
         * @param position the position
         * @return the item
         */
        public Object getItem (int position) {
            return SettingsActivity.getSignNameToTitle( signNames[position] );
        }

        /**
         * Gets item id.
         *
         * @param position the position
         * @return the item id
         */
        public long getItemId (int position) {
            return position;
        }

        public int getTextColor (int position) {
            // Colours cycle through four resources: position 5 uses "sign_color_1".
            return getResources().getColor( getResId( "color", "sign_color_" + (position % 4) ) );
        }

        /**
         * Get a View that displays the data at the specified position in the data set.
         *
         * @param position    the position
         * @param convertView the convert view
         * @param parent      the parent
         * @return the view
         */
        public View getView (final int position, View convertView, ViewGroup parent) {
            signView sView;

            // Recycled views keep their holder in the tag, so lookups run only once per view.
            if (convertView == null) {
                convertView = LayoutInflater.from( mContext ).inflate( R.layout.widget_sign_selector_item, parent, false );
                sView = new signView( convertView );
                convertView.setTag( sView );
            } else {
                sView = (signView) convertView.getTag();
            }

            sView.text.setText( (String) getItem( position ) );
            sView.text.setTextColor( getTextColor( position ) );
            sView.icon.setImageResource( getResId( "drawable", "signs_" + signNames[position] ) );
            // The listener is replaced on each bind, so a recycled view acts for its current
            // position.
            sView.icon.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick (View view) {
                    updateSign(view.getContext(), signNames[position]);
                }
            } );

            return convertView;
        }

        /**
         * Wrapper around the sign view
         */
        public class signView {
            /**
             * The Text.
             */
            TextView text;
            /**
             * The Icon.
             */
            ImageButton icon;

            /**
             * Instantiates a new sign view
             *
             * @param view the view
             */
            public signView (View view) {
                this.text = (TextView) view.findViewById( R.id.text );
                this.icon = (ImageButton) view.findViewById( R.id.icon );
            }
        }
    }
}
