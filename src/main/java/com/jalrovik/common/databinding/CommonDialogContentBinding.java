/*
 * Binds common_dialog_content: a RelativeLayout root holding title, content and bottom
 * RelativeLayout sections, plus four TextViews. Those TextViews hold the title, the content, and
 * the negative and positive text. Callers get instances from inflate or bind. bind checks all
 * seven views and returns only if each is present, so every public field is non-null.
 */
package com.jalrovik.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrovik.common.R;

public final class CommonDialogContentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The fields and the lookups in bind follow the same order, which is alphabetical by id name
   * rather than the order on screen.
   */
  @NonNull
  public final TextView cdcBottomNegativeTv;

  @NonNull
  public final TextView cdcBottomPositiveTv;

  @NonNull
  public final RelativeLayout cdcBottomRl;

  @NonNull
  public final RelativeLayout cdcContentRl;

  @NonNull
  public final TextView cdcContentTv;

  @NonNull
  public final RelativeLayout cdcTitleRl;

  @NonNull
  public final TextView cdcTitleTv;

  /**
   * Private: every reference arrives already checked by bind.
   */
  private CommonDialogContentBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView cdcBottomNegativeTv, @NonNull TextView cdcBottomPositiveTv,
      @NonNull RelativeLayout cdcBottomRl, @NonNull RelativeLayout cdcContentRl,
      @NonNull TextView cdcContentTv, @NonNull RelativeLayout cdcTitleRl,
      @NonNull TextView cdcTitleTv) {
    this.rootView = rootView;
    this.cdcBottomNegativeTv = cdcBottomNegativeTv;
    this.cdcBottomPositiveTv = cdcBottomPositiveTv;
    this.cdcBottomRl = cdcBottomRl;
    this.cdcContentRl = cdcContentRl;
    this.cdcContentTv = cdcContentTv;
    this.cdcTitleRl = cdcTitleRl;
    this.cdcTitleTv = cdcTitleTv;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CommonDialogContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CommonDialogContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated detached; if attachToParent is true the root is then added with addView, which
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.common_dialog_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CommonDialogContentBinding bind(@NonNull View rootView) {
    // On a missing view, break out with its id to report it.
    int id;
    // Seven lookups share one id variable. For example, if the layout lacks cdcContentRl, the
    // first three lookups succeed and the fourth sets id to R.id.cdcContentRl and breaks. The last
    // three are skipped, and the exception names cdcContentRl.
    missingId: {
      id = R.id.cdcBottomNegativeTv;
      TextView cdcBottomNegativeTv = ViewBindings.findChildViewById(rootView, id);
      if (cdcBottomNegativeTv == null) {
        break missingId;
      }

      id = R.id.cdcBottomPositiveTv;
      TextView cdcBottomPositiveTv = ViewBindings.findChildViewById(rootView, id);
      if (cdcBottomPositiveTv == null) {
        break missingId;
      }

      id = R.id.cdcBottomRl;
      RelativeLayout cdcBottomRl = ViewBindings.findChildViewById(rootView, id);
      if (cdcBottomRl == null) {
        break missingId;
      }

      id = R.id.cdcContentRl;
      RelativeLayout cdcContentRl = ViewBindings.findChildViewById(rootView, id);
      if (cdcContentRl == null) {
        break missingId;
      }

      id = R.id.cdcContentTv;
      TextView cdcContentTv = ViewBindings.findChildViewById(rootView, id);
      if (cdcContentTv == null) {
        break missingId;
      }

      id = R.id.cdcTitleRl;
      RelativeLayout cdcTitleRl = ViewBindings.findChildViewById(rootView, id);
      if (cdcTitleRl == null) {
        break missingId;
      }

      id = R.id.cdcTitleTv;
      TextView cdcTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (cdcTitleTv == null) {
        break missingId;
      }

      // Casting the root to RelativeLayout throws ClassCastException when bind is given a root of
      // another type.
      return new CommonDialogContentBinding((RelativeLayout) rootView, cdcBottomNegativeTv,
          cdcBottomPositiveTv, cdcBottomRl, cdcContentRl, cdcContentTv, cdcTitleRl, cdcTitleTv);
    }
    // getResourceName throws if the id has no entry in rootView's resources. Otherwise the message
    // gives the full resource name of the first missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
