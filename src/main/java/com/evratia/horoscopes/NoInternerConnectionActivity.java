/*
 * Reuses the view_error layout and, after the superclass onCreate runs, fills its errorText view
 * with the no-internet-connection string.
 */
package com.evratia.horoscopes;

import android.os.Bundle;
import android.widget.TextView;

public class NoInternerConnectionActivity extends ErrorScreenActivity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView errorTextView = (TextView) findViewById(R.id.errorText);
        errorTextView.setText( getString( R.string.noInternerConnection ) );
    }

    @Override
    protected int getContentViewResourceId () {
        return R.layout.view_error;
    }
}
