package me.compath.kiddy.apps.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import me.compath.kiddy.apps.model.Child;

/**
 * Pages of the child screen, in the order they were added. Each page is a new instance of its
 * fragment class with the child as the "child" argument.
 */
public class ChildPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = ChildPagerAdapter.class.getCanonicalName();

    private final Context context;
    private final List<Class<? extends Fragment>> fragmentClasses = new ArrayList<>();
    private final List<Child> children = new ArrayList<>();

    public ChildPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    public void add(Class<? extends Fragment> fragmentClass, Child child) {
        fragmentClasses.add(fragmentClass);
        children.add(child);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putParcelable("child", children.get(position));
        return Fragment.instantiate(context, fragmentClasses.get(position).getName(), args);
    }

    @Override
    public int getCount() {
        return fragmentClasses.size();
    }
}
