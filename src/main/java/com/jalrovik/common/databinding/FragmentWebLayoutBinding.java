/*
 * Binds fragment_web_layout: a RelativeLayout root with a ProgressBar, a FrameLayout
 * video_fullView and a BaseX5WebView. bind resolves the three children in declaration order and
 * builds the binding only when all exist. Otherwise it throws a NullPointerException naming the
 * first missing id. The inflate overloads just create the root and hand it to bind.
 */
package com.jalrovik.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrovik.common.R;
import com.jalrovik.common.base.BaseX5WebView;

public final class FragmentWebLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar pbProgress;

  @NonNull
  public final FrameLayout videoFullView;

  /**
   * Declared as the custom BaseX5WebView, so the view with id web_view must be that class or a
   * subclass. Otherwise the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final BaseX5WebView webView;

  private FragmentWebLayoutBinding(@NonNull RelativeLayout rootView, @NonNull ProgressBar pbProgress,
      @NonNull FrameLayout videoFullView, @NonNull BaseX5WebView webView) {
    this.rootView = rootView;
    this.pbProgress = pbProgress;
    this.videoFullView = videoFullView;
    this.webView = webView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWebLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is inflated without parent layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWebLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_web_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWebLayoutBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id to report it.
    int id;
    // Example: with pb_progress present but video_fullView absent, id is R.id.video_fullView at
    // the break. web_view is then never searched, and the message names video_fullView.
    missingId: {
      id = R.id.pb_progress;
      ProgressBar pbProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbProgress == null) {
        break missingId;
      }

      id = R.id.video_fullView;
      FrameLayout videoFullView = ViewBindings.findChildViewById(rootView, id);
      if (videoFullView == null) {
        break missingId;
      }

      id = R.id.web_view;
      BaseX5WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      return new FragmentWebLayoutBinding((RelativeLayout) rootView, pbProgress, videoFullView,
          webView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
