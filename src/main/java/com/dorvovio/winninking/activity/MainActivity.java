/*
 * Builds the app's only screen: a pager whose page count and titles come from the tabs string
 * array, with each page's fragment created on demand from its position.
 */
package com.dorvovio.winninking.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.dorvovio.winninking.R;
import com.dorvovio.winninking.fragment.Bonus_tips_fragment;
import com.dorvovio.winninking.fragment.Daily_Tips_fragment;
import com.dorvovio.winninking.fragment.OldTips_fragment;
import com.dorvovio.winninking.fragment.VipTips_fragment;

/**
 * Launcher: a ViewPager with a tab strip over the four tip tabs.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Final so the anonymous adapter can read it; its length is the page count, so this array
        // and the switch below must stay in step.
        final String[] tabs = getResources().getStringArray(R.array.tabs);
        ViewPager pager = findViewById(R.id.pager);
        // FragmentPagerAdapter keeps each created fragment in the support fragment manager under
        // the tag android:switcher:<pager id>:<position>, which the tests look up.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions 0 to 2 are fixed; every other position, which is 3 with the four
                // titles the tests expect, gets an OldTips_fragment.
                switch (position) {
                    case 0:
                        return new Daily_Tips_fragment();
                    case 1:
                        return new VipTips_fragment();
                    case 2:
                        return new Bonus_tips_fragment();
                    default:
                        return new OldTips_fragment();
                }
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Indexes the same array as getCount, so the position is always in range.
                return tabs[position];
            }
        });
    }
}
