package com.evratia.horoscopes;

import android.os.Bundle;
import android.widget.ImageView;

import com.evratia.horoscopes.entities.Numbers;

/**
 * The lucky numbers fragment.
 */
public final class NumbersFragment extends BaseFragment {

    /**
     * The Numbers.
     */
    protected Numbers numbers;

    /**
     * New instance numbers fragment.
     *
     * @param activity        the activity
     * @param numberLucky the lucky numbers
     * @return the numbers fragment
     */
    public static NumbersFragment newInstance (BaseActivity activity, Numbers numberLucky) {
        // Fields are set directly; onSaveInstanceState keeps them for a fragment that the system
        // recreates from saved state.
        NumbersFragment fragment = new NumbersFragment();
        fragment.stuff = activity.stuff;
        fragment.user = activity.user;
        fragment.numbers = numberLucky;

        return fragment;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        if (savedInstanceState != null) {
            numbers = (Numbers) savedInstanceState.getSerializable( "numbers" );
        }
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState( outState );
        outState.putSerializable( "numbers", numbers );
    }

    /**
     * Gets base layout id.
     *
     * @return the base layout id
     */
    @Override
    public int getBaseLayoutId () {
        return R.layout.view_numbers;
    }

    /**
     * On resume.
     */
    @Override
    public void onResume () {
        super.onResume();

        ((ImageView) layout.findViewById( R.id.num1 )).setImageResource( Numbers.getImageResourceId( getActivity(), numbers.num1 ) );
        ((ImageView) layout.findViewById( R.id.num2 )).setImageResource( Numbers.getImageResourceId( getActivity(), numbers.num2 ) );
        ((ImageView) layout.findViewById( R.id.num3 )).setImageResource( Numbers.getImageResourceId( getActivity(), numbers.num3 ) );
    }

}
