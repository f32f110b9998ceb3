/*
 * Binds activity_web_layout, a LinearLayout root with one FrameLayout child, content_fr. bind
 * resolves that child by id and returns the binding, or throws a NullPointerException naming the
 * id. The inflate overloads only create the root view and route it through bind.
 */
package com.jalrovik.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrovik.common.R;

public final class ActivityWebLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Always non-null after construction, since bind refuses to build an instance without it.
   */
  @NonNull
  public final FrameLayout contentFr;

  private ActivityWebLayoutBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout contentFr) {
    this.rootView = rootView;
    this.contentFr = contentFr;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the addView below is the only attach and happens only when
    // the caller asks. A null parent with attachToParent true throws.
    View root = inflater.inflate(R.layout.activity_web_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebLayoutBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id to report it.
    int id;
    missingId: {
      id = R.id.content_fr;
      FrameLayout contentFr = ViewBindings.findChildViewById(rootView, id);
      if (contentFr == null) {
        break missingId;
      }

      return new ActivityWebLayoutBinding((LinearLayout) rootView, contentFr);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
