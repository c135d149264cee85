package com.calravel.app;

import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.calravel.App;
import com.calravel.model.Model;

/**
 * Base of the app's pages: they take part in the options menu and reach the host's action bar
 * and the app model.
 */
public class BaseFragment extends Fragment {

    public BaseFragment() {
        super();
    }

    public BaseFragment(@LayoutRes int contentLayoutId) {
        super(contentLayoutId);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every page gets options menu calls without having to opt in.
        setHasOptionsMenu(true);
    }

    @Nullable
    public ActionBar getActionBar() {
        // Throws when the fragment is not attached or its host is no AppCompatActivity. Null when
        // the host has no action bar.
        return ((AppCompatActivity) requireActivity()).getSupportActionBar();
    }

    public Model getModel() {
        return App.ctx().model();
    }
}
