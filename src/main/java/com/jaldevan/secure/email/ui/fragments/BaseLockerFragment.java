/*
 * Serves as the base for the password-locker list screens. It inflates a list layout with an
 * empty-state view and sends item clicks to the subclass's onItemClick. It moves to the next
 * screen through switchFragment, using arguments the subclass builds in prepareData.
 */
package com.jaldevan.secure.email.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.jaldevan.secure.email.R;

public abstract class BaseLockerFragment extends ListFragment implements AdapterView.OnItemClickListener {

    /**
     * Subclasses set this from the tapped position before prepareData reads it.
     */
    protected int selectedItem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.empty_list_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setEmptyView(view.findViewById(android.R.id.empty));
        getListView().setOnItemClickListener(this);
    }

    protected void switchFragment(Class<? extends Fragment> fragmentClass, Bundle args) {
        Fragment newFragment = Fragment.instantiate(getActivity().getApplicationContext(), fragmentClass.getName());

        if (args != null) {
            newFragment.setArguments(args);
        }

        FragmentTransaction trans = getFragmentManager().beginTransaction();
        // Needs the host activity's layout to contain content_frame.
        trans.replace(R.id.content_frame, newFragment);
        // Putting the transaction on the back stack lets Back return to this list instead of
        // leaving the host screen.
        trans.addToBackStack(null);
        trans.commit();
    }

    protected abstract Bundle prepareData();

}
