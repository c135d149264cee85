/*
 * Wraps the activity_main layout, whose root view is itself the DrawerLayout, and exposes that
 * drawer and the binding of the included toolbar as typed fields. inflate builds the view tree and
 * hands it to bind. bind looks up the toolbar include by id and throws a NullPointerException
 * naming that id when it is absent, so a layout that drops it fails as soon as the screen is
 * built.
 */
package com.calravel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.calravel.R;

/** View binding of activity_main.xml, in the form view binding generates. */
public final class ActivityMainBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final LayoutToolbarBinding toolbarRoot;

  private ActivityMainBinding(@NonNull DrawerLayout rootView, @NonNull DrawerLayout drawerLayout,
      @NonNull LayoutToolbarBinding toolbarRoot) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.toolbarRoot = toolbarRoot;
  }

  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and the root is added by hand, so setting
    // attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The root is cast directly, so bind accepts only a DrawerLayout root; rootView and
    // drawerLayout end up as the same object.
    DrawerLayout drawerLayout = (DrawerLayout) rootView;
    View toolbarRoot = rootView.findViewById(R.id.toolbarRoot);
    if (toolbarRoot == null) {
      throw new NullPointerException("Missing required view with ID: "
          .concat(rootView.getResources().getResourceName(R.id.toolbarRoot)));
    }
    // LayoutToolbarBinding.bind checks the toolbar inside this include in turn.
    return new ActivityMainBinding(drawerLayout, drawerLayout, LayoutToolbarBinding.bind(toolbarRoot));
  }
}
