/*
 * Supplies a fragment pager with three fixed pages (leaderboard, my progress, rules), creating a
 * new fragment for each position in getItem and giving the matching title in getPageTitle.
 */
package com.pelnenix.bearing.game;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class GamePagerAdapter extends FragmentPagerAdapter {

    public GamePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // Must stay in step with the switch cases below, which cover only positions 0 to 2.
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        switch (position) {
            case 0:
                fragment = new LeaderboardFragment();
                break;
            case 1:
                fragment = new MyProgressFragment();
                break;
            case 2:
                fragment = new RulesFragment();
                break;
        }

        // A position outside 0 to 2 leaves this null, just as getPageTitle then returns an empty
        // title.
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";

        switch (position) {
            case 0:
                title = LeaderboardFragment.TITLE;
                break;
            case 1:
                title = MyProgressFragment.TITLE;
                break;
            case 2:
                title = RulesFragment.TITLE;
                break;
        }

        return title;
    }
}
