/*
 * Binds the update dialog layout: a LinearLayout root holding two buttons, two
 * AppCompatImageViews, three text views and a nested LinearLayout. Either inflate overload
 * produces the view tree and passes it to bind. bind looks up all eight children in a fixed order
 * and builds the instance only when every one is found. Callers then reach each child through the
 * public final fields and the root through getRoot. Binding stops at the first gap and reports
 * that child's resource name in a NullPointerException.
 */
package com.jalrovik.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrovik.common.R;

public final class LayoutUpdateDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnBackgroundUpdate;

  @NonNull
  public final Button btnUpdate;

  @NonNull
  public final AppCompatImageView ivClose;

  @NonNull
  public final AppCompatImageView ivTop;

  /**
   * A LinearLayout nested inside the dialog; it is a separate view from rootView even though both
   * have the same type.
   */
  @NonNull
  public final LinearLayout llClose;

  @NonNull
  public final TextView tvIgnore;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvUpdateInfo;

  /**
   * Private, so instances come only from bind, which has already checked that each argument was
   * found in the layout.
   */
  private LayoutUpdateDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnBackgroundUpdate, @NonNull Button btnUpdate,
      @NonNull AppCompatImageView ivClose, @NonNull AppCompatImageView ivTop,
      @NonNull LinearLayout llClose, @NonNull TextView tvIgnore, @NonNull TextView tvTitle,
      @NonNull TextView tvUpdateInfo) {
    this.rootView = rootView;
    this.btnBackgroundUpdate = btnBackgroundUpdate;
    this.btnUpdate = btnUpdate;
    this.ivClose = ivClose;
    this.ivTop = ivTop;
    this.llClose = llClose;
    this.tvIgnore = tvIgnore;
    this.tvTitle = tvTitle;
    this.tvUpdateInfo = tvUpdateInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutUpdateDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutUpdateDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot true, inflate would return the parent, and the LinearLayout cast in bind
    // would then apply to the wrong view.
    View root = inflater.inflate(R.layout.layout_update_dialog, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws a NullPointerException here, before any
      // child lookup.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutUpdateDialogBinding bind(@NonNull View rootView) {
    // Looks up each required child in order; the first missing one is reported by its ID.
    int id;
    missingId: {
      // Children are searched under rootView only. IDs such as tv_title that also appear in the
      // title bar layouts therefore resolve to this dialog's own views.
      Button btnBackgroundUpdate = ViewBindings.findChildViewById(rootView, R.id.btn_background_update);
      if (btnBackgroundUpdate == null) {
        id = R.id.btn_background_update;
        break missingId;
      }

      Button btnUpdate = ViewBindings.findChildViewById(rootView, R.id.btn_update);
      if (btnUpdate == null) {
        id = R.id.btn_update;
        break missingId;
      }

      // Assigning to AppCompatImageView casts the found view. A view of another class with this ID
      // raises ClassCastException, not the missing-view error.
      AppCompatImageView ivClose = ViewBindings.findChildViewById(rootView, R.id.iv_close);
      if (ivClose == null) {
        id = R.id.iv_close;
        break missingId;
      }

      AppCompatImageView ivTop = ViewBindings.findChildViewById(rootView, R.id.iv_top);
      if (ivTop == null) {
        id = R.id.iv_top;
        break missingId;
      }

      LinearLayout llClose = ViewBindings.findChildViewById(rootView, R.id.ll_close);
      if (llClose == null) {
        id = R.id.ll_close;
        break missingId;
      }

      TextView tvIgnore = ViewBindings.findChildViewById(rootView, R.id.tv_ignore);
      if (tvIgnore == null) {
        id = R.id.tv_ignore;
        break missingId;
      }

      TextView tvTitle = ViewBindings.findChildViewById(rootView, R.id.tv_title);
      if (tvTitle == null) {
        id = R.id.tv_title;
        break missingId;
      }

      // Last lookup. When all eight are present, control reaches the return and never the throw
      // below.
      TextView tvUpdateInfo = ViewBindings.findChildViewById(rootView, R.id.tv_update_info);
      if (tvUpdateInfo == null) {
        id = R.id.tv_update_info;
        break missingId;
      }

      // The root's type is checked only by this cast, so a root that is not a LinearLayout fails
      // only after every child was found.
      return new LayoutUpdateDialogBinding((LinearLayout) rootView, btnBackgroundUpdate, btnUpdate,
          ivClose, ivTop, llClose, tvIgnore, tvTitle, tvUpdateInfo);
    }
    // Example: if tv_ignore and tv_title are both absent, id holds tv_ignore, and the message ends
    // in ':id/tv_ignore'.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
