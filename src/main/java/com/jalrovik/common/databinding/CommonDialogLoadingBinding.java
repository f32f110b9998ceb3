/*
 * Binds common_dialog_loading, a FrameLayout root with one TextView, utilActionLoadingMsgTv. The
 * inflate overloads produce a detached or optionally attached root and delegate to bind, which
 * returns a binding only when that TextView is found.
 */
package com.jalrovik.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrovik.common.R;

public final class CommonDialogLoadingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Non-null on every instance, since bind throws rather than build one without it.
   */
  @NonNull
  public final TextView utilActionLoadingMsgTv;

  private CommonDialogLoadingBinding(@NonNull FrameLayout rootView,
      @NonNull TextView utilActionLoadingMsgTv) {
    this.rootView = rootView;
    this.utilActionLoadingMsgTv = utilActionLoadingMsgTv;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Narrows ViewBinding's View return type to FrameLayout, the type that bind cast the root to.
    return rootView;
  }

  @NonNull
  public static CommonDialogLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CommonDialogLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false for the inflate call, so the only attach is the addView below. If
    // attachToParent is true and parent is null, addView throws.
    View root = inflater.inflate(R.layout.common_dialog_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CommonDialogLoadingBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id to report it.
    int id;
    missingId: {
      id = R.id.utilActionLoadingMsgTv;
      TextView utilActionLoadingMsgTv = ViewBindings.findChildViewById(rootView, id);
      if (utilActionLoadingMsgTv == null) {
        break missingId;
      }

      return new CommonDialogLoadingBinding((FrameLayout) rootView, utilActionLoadingMsgTv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
