/*
 * Wraps the list-row layout, exposing two text views and two image views as public final fields.
 * inflate builds the row and delegates to bind. bind resolves each child by ID within the row's
 * own subtree and calls the private constructor only when all four exist. Construction happens
 * only there, so every field of a returned binding is non-null. A layout missing any child makes
 * bind throw rather than return a partial binding.
 */
package com.jalrovik.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrovik.common.R;

public final class ItemCommonItemLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView itemClick;

  @NonNull
  public final ImageView itemIv;

  @NonNull
  public final TextView itemName;

  @NonNull
  public final ImageView ivNext;

  private ItemCommonItemLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView itemClick,
      @NonNull ImageView itemIv, @NonNull TextView itemName, @NonNull ImageView ivNext) {
    this.rootView = rootView;
    this.itemClick = itemClick;
    this.itemIv = itemIv;
    this.itemName = itemName;
    this.ivNext = ivNext;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as inflate(inflater, null, false): the row comes back detached, and its root layout
   * attributes are not applied against any parent.
   */
  @NonNull
  public static ItemCommonItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCommonItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching LayoutParams. Attaching is left
    // to addView, so bind always receives the inflated root itself.
    View root = inflater.inflate(R.layout.item_common_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCommonItemLayoutBinding bind(@NonNull View rootView) {
    // Looks up each required child in order; the first missing one is reported by its ID.
    int id;
    missingId: {
      // Lookups run in field order. If both item_click and item_iv are absent, only item_click
      // appears in the exception.
      TextView itemClick = ViewBindings.findChildViewById(rootView, R.id.item_click);
      if (itemClick == null) {
        id = R.id.item_click;
        break missingId;
      }

      // The found view is cast to the declared type on assignment, so an item_iv that is not an
      // ImageView throws ClassCastException here.
      ImageView itemIv = ViewBindings.findChildViewById(rootView, R.id.item_iv);
      if (itemIv == null) {
        id = R.id.item_iv;
        break missingId;
      }

      // item_name is also used by the checkbox row layout; this lookup stays inside this row, so
      // the two never mix.
      TextView itemName = ViewBindings.findChildViewById(rootView, R.id.item_name);
      if (itemName == null) {
        id = R.id.item_name;
        break missingId;
      }

      ImageView ivNext = ViewBindings.findChildViewById(rootView, R.id.iv_next);
      if (ivNext == null) {
        id = R.id.iv_next;
        break missingId;
      }

      return new ItemCommonItemLayoutBinding((LinearLayout) rootView, itemClick, itemIv, itemName,
          ivNext);
    }
    // Reached only through a break, when id holds the resource ID of the first child that was not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
