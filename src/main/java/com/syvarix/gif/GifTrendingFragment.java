/*
 * Sets up a ViewPager of three TrendingFragment pages with matching tabs. Each page gets its kind
 * through a "Type" argument taken from TYPES at the same index as its title in TITLES, so the two
 * arrays must keep the same length and order. The pager uses the child fragment manager, so its
 * pages belong to this fragment.
 */
package com.syvarix.gif;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/** The Trending tab: GIFs, Stickers and Favourites pages, each a TrendingFragment. */
public class GifTrendingFragment extends Fragment {
    private static final String[] TYPES = {"gif", "sticker", "favorite"};
    private static final String[] TITLES = {"GIFs", "Stickers", "Favourites"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gif_trending, container, false);
        ViewPager viewPager = view.findViewById(R.id.viewPager);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the resumed
        // state; the others stop at started.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // getItem is called only when the pager has no fragment for a position yet, and
                // the type reaches the new page through its arguments.
                Fragment fragment = new TrendingFragment();
                Bundle bundle = new Bundle();
                bundle.putString("Type", TYPES[position]);
                fragment.setArguments(bundle);
                return fragment;
            }

            @Override
            public int getCount() {
                // The count comes from TYPES, and getPageTitle indexes TITLES with the same
                // positions.
                return TYPES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });
        ((TabLayout) view.findViewById(R.id.tabLayout)).setupWithViewPager(viewPager);
        return view;
    }
}
