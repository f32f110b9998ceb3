/*
 * Binds the title bar layout variant with no status bar view: its RelativeLayout root holds only a
 * back FrameLayout and a title TextView. Both inflate overloads pass the root to bind. bind checks
 * fl_back, then tv_title, and constructs the binding only when both are present, so callers never
 * see a null field.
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

public final class TitleBarLayoutNoStatusBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout flBack;

  @NonNull
  public final TextView tvTitle;

  private TitleBarLayoutNoStatusBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout flBack, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.flBack = flBack;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and leaves the root detached; the caller adds it to a hierarchy later.
   */
  @NonNull
  public static TitleBarLayoutNoStatusBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TitleBarLayoutNoStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is required here: inflating with true would hand bind the parent instead of this
    // RelativeLayout root.
    View root = inflater.inflate(R.layout.title_bar_layout_no_status, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TitleBarLayoutNoStatusBinding bind(@NonNull View rootView) {
    // Looks up each required child in order; the first missing one is reported by its ID.
    int id;
    missingId: {
      // These IDs are shared with the other title bar layout. That does no harm, because each
      // lookup stays within this root.
      FrameLayout flBack = ViewBindings.findChildViewById(rootView, R.id.fl_back);
      if (flBack == null) {
        id = R.id.fl_back;
        break missingId;
      }

      TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tv_title);
      if (tvTitle == null) {
        id = R.id.tv_title;
        break missingId;
      }

      // If rootView is not a RelativeLayout, this cast throws after both children have been found.
      return new TitleBarLayoutNoStatusBinding((RelativeLayout) rootView, flBack, tvTitle);
    }
    // For example, with only tv_title absent, id holds tv_title and the message ends in
    // ':id/tv_title'.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
