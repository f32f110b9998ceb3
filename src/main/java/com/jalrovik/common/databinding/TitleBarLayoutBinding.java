/*
 * Binds the title bar layout, whose RelativeLayout root holds a back FrameLayout, a StatusBarView
 * and a title TextView. inflate produces the tree, and bind finds the three children beneath the
 * root. bind constructs the binding only after each lookup returns non-null. The public fields are
 * therefore set once and never null. A missing child surfaces as a NullPointerException naming the
 * first absent ID.
 */
package com.jalrovik.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrovik.common.R;
import com.jalrovik.common.view.StatusBarView;

public final class TitleBarLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout flBack;

  /**
   * The lookup casts to the StatusBarView class from com.jalrovik.common.view, so the view with this
   * ID must be an instance of it.
   */
  @NonNull
  public final StatusBarView statusBarView;

  @NonNull
  public final TextView tvTitle;

  private TitleBarLayoutBinding(@NonNull RelativeLayout rootView, @NonNull FrameLayout flBack,
      @NonNull StatusBarView statusBarView, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.flBack = flBack;
    this.statusBarView = statusBarView;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TitleBarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TitleBarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent without attaching lets the inflater give the root LayoutParams that fit
    // that parent.
    View root = inflater.inflate(R.layout.title_bar_layout, parent, false);
    if (attachToParent) {
      // Attaching after inflation keeps root pointing at this layout's RelativeLayout rather than
      // at the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TitleBarLayoutBinding bind(@NonNull View rootView) {
    // Looks up each required child in order; the first missing one is reported by its ID.
    int id;
    missingId: {
      // Searched first, so fl_back is reported even when the other two children are missing as
      // well.
      FrameLayout flBack = ViewBindings.findChildViewById(rootView, R.id.fl_back);
      if (flBack == null) {
        id = R.id.fl_back;
        break missingId;
      }

      // A view with the status_bar_view ID that is not a StatusBarView throws ClassCastException
      // here instead of the missing-view message.
      StatusBarView statusBarView = ViewBindings.findChildViewById(rootView, R.id.status_bar_view);
      if (statusBarView == null) {
        id = R.id.status_bar_view;
        break missingId;
      }

      TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tv_title);
      if (tvTitle == null) {
        id = R.id.tv_title;
        break missingId;
      }

      // The cast assumes bind received this layout's root; any root that is not a RelativeLayout
      // fails here.
      return new TitleBarLayoutBinding((RelativeLayout) rootView, flBack, statusBarView, tvTitle);
    }
    // The qualified name, such as one ending in ':id/fl_back', names the missing view more
    // readably than the raw integer ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
