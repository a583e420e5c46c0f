/*
 * Shows one page per fragment in the given list and turns each pager update into a single fragment
 * transaction. startUpdate opens it, updateItem and destroyItem add or remove fragments in it, and
 * finishUpdate commits it. transaction is the state these calls share, so startUpdate has to come
 * before the other two. No page state is saved or restored.
 */
package app.book.db;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;


import java.util.List;

import view.pager.PageAdapter;

/**
 * The main page's adapter: page i is fragments.get(i), added to the pager through the fragment
 * manager.
 */
public class MainPagerAdapter extends PageAdapter {
    public final FragmentManager fragmentManager;
    public final List<Fragment> fragments;
    public FragmentTransaction transaction;

    public MainPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        this.fragmentManager = fragmentManager;
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public void startUpdate(ViewGroup container) {
        transaction = fragmentManager.beginTransaction();
    }

    @Override
    public void updateItem(ViewGroup container, int position, Object object) {
        Fragment fragment = fragments.get(position);
        // The isAdded check keeps a fragment already held by the manager from being added a second
        // time; the tag is "page" plus the index, so the second page is tagged "page1".
        if (!fragment.isAdded()) transaction.add(container.getId(), fragment, "page" + position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        transaction.remove((Fragment) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A view matches a page only when it is that fragment's own root view, so a fragment whose
        // view has not been created yet matches nothing.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // commitNow applies the adds and removes before returning instead of queueing them; the
        // AllowingStateLoss form lets this run even after the activity has saved its state.
        transaction.commitNowAllowingStateLoss();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }
}
