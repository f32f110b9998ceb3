/*
 * Binds the activity_custom_capture layout: a LinearLayout root holding a FrameLayout, a
 * SurfaceView and a FinderView. Both inflate overloads inflate without attaching, optionally add
 * the root to the parent, and hand it to bind. bind resolves the three children by id in order and
 * throws before any instance exists if one is missing.
 */
package com.jalrovik.common.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrovik.common.R;
import com.jalrovik.common.zxing.view.FinderView;

public final class ActivityCustomCaptureBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout flBack;

  @NonNull
  public final SurfaceView scannerView;

  /**
   * This is a custom view type, so the layout must declare this class, or a subclass, for this id.
   * Otherwise the assignment of findChildViewById's generic result in bind throws
   * ClassCastException.
   */
  @NonNull
  public final FinderView viewfinderContent;

  private ActivityCustomCaptureBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout flBack,
      @NonNull SurfaceView scannerView, @NonNull FinderView viewfinderContent) {
    this.rootView = rootView;
    this.flBack = flBack;
    this.scannerView = scannerView;
    this.viewfinderContent = viewfinderContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCustomCaptureBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no parent-derived layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCustomCaptureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_custom_capture, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCustomCaptureBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id to report it.
    int id;
    // Order matters only for the error: fl_back is checked first, so when both fl_back and
    // scanner_view are missing the exception names fl_back.
    missingId: {
      id = R.id.fl_back;
      FrameLayout flBack = ViewBindings.findChildViewById(rootView, id);
      if (flBack == null) {
        break missingId;
      }

      id = R.id.scanner_view;
      SurfaceView scannerView = ViewBindings.findChildViewById(rootView, id);
      if (scannerView == null) {
        break missingId;
      }

      id = R.id.viewfinder_content;
      FinderView viewfinderContent = ViewBindings.findChildViewById(rootView, id);
      if (viewfinderContent == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout; bind on any other view type throws
      // ClassCastException.
      return new ActivityCustomCaptureBinding((LinearLayout) rootView, flBack, scannerView,
          viewfinderContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
