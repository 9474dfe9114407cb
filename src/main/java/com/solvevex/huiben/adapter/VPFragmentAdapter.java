/*
 * Pages a fixed list of fragments through a FragmentPagerAdapter. Position n shows
 * fragmentList.get(n), a null list yields zero pages, and instantiation and destruction are left
 * to the base class.
 */
package com.solvevex.huiben.adapter;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.List;

public class VPFragmentAdapter extends FragmentPagerAdapter {

    /**
     * Stored by reference, so later changes to the caller's list change the pages once the pager
     * is told through notifyDataSetChanged.
     */
    private List<Fragment> fragmentList;

    public VPFragmentAdapter(FragmentManager fm, List<Fragment> fragmentList) {
        super(fm);
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        // No bounds check here; the pager asks only for positions below getCount.
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList == null ? 0 : fragmentList.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
    }
}
