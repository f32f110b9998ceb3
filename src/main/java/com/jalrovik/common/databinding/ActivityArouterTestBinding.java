/*
 * Typed references to the views of activity_arouter_test, a LinearLayout root with two TextViews.
 * Instances come only through bind, reached directly or through either inflate overload. bind
 * fails fast if a child is absent, so both public fields are non-null on any instance.
 */
package com.jalrovik.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrovik.common.R;

public final class ActivityArouterTestBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView testAcc;

  @NonNull
  public final TextView testPwd;

  private ActivityArouterTestBinding(@NonNull LinearLayout rootView, @NonNull TextView testAcc,
      @NonNull TextView testPwd) {
    this.rootView = rootView;
    this.testAcc = testAcc;
    this.testPwd = testPwd;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityArouterTestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityArouterTestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater take layout params from it without
    // adding the view. If attachToParent is true and parent is null, addView throws.
    View root = inflater.inflate(R.layout.activity_arouter_test, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityArouterTestBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id to report it.
    int id;
    // If test_acc is missing, id still holds R.id.test_acc at the break, so the message names it
    // and test_pwd is never searched.
    missingId: {
      id = R.id.test_acc;
      TextView testAcc = ViewBindings.findChildViewById(rootView, id);
      if (testAcc == null) {
        break missingId;
      }

      id = R.id.test_pwd;
      TextView testPwd = ViewBindings.findChildViewById(rootView, id);
      if (testPwd == null) {
        break missingId;
      }

      return new ActivityArouterTestBinding((LinearLayout) rootView, testAcc, testPwd);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
