/*
 * Gives typed access to the switch and text label of the checkbox row layout. Either inflate
 * overload builds the view tree and passes its root to bind. bind finds both children and only
 * then calls the private constructor, so a returned binding always holds non-null references. A
 * missing child ends in a NullPointerException that names its resource instead.
 */
package com.jalrovik.common.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalrovik.common.R;

public final class ItemCheckboxLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Switch itemCheck;

  @NonNull
  public final TextView itemName;

  private ItemCheckboxLayoutBinding(@NonNull LinearLayout rootView, @NonNull Switch itemCheck,
      @NonNull TextView itemName) {
    this.rootView = rootView;
    this.itemCheck = itemCheck;
    this.itemName = itemName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has nothing to resolve the root's layout_ attributes against, so
   * the caller supplies layout params when it adds the row.
   */
  @NonNull
  public static ItemCheckboxLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCheckboxLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false because inflating with true would return the parent rather than
    // this row's root. bind needs the row's root, so attaching is done by addView below.
    View root = inflater.inflate(R.layout.item_checkbox_layout, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true; otherwise this throws a
      // NullPointerException before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCheckboxLayoutBinding bind(@NonNull View rootView) {
    // Looks up each required child in order; the first missing one is reported by its ID.
    int id;
    missingId: {
      Switch itemCheck = ViewBindings.findChildViewById(rootView, R.id.item_check);
      if (itemCheck == null) {
        id = R.id.item_check;
        break missingId;
      }

      TextView itemName = ViewBindings.findChildViewById(rootView, R.id.item_name);
      if (itemName == null) {
        id = R.id.item_name;
        break missingId;
      }

      // The cast runs only after both lookups succeed. A root that is not a LinearLayout therefore
      // yields a ClassCastException, not the missing-view message.
      return new ItemCheckboxLayoutBinding((LinearLayout) rootView, itemCheck, itemName);
    }
    // getResourceName turns the int ID into its qualified name. For example, a missing item_check
    // gives a message ending in ':id/item_check'.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
