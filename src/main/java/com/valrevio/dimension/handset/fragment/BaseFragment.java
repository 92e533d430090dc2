/*
 * Base fragment carrying a view type that subclasses read, plus an empty navigateUp hook that
 * subclasses override for back navigation.
 */
package com.valrevio.dimension.handset.fragment;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    protected int viewType;

    public BaseFragment() {
        super();
    }

    public BaseFragment(int vType) {
        super();
        viewType = vType;
    }

    public void setViewType(int vType) {
        viewType = vType;
    }

    public void navigateUp() {

    }
}
