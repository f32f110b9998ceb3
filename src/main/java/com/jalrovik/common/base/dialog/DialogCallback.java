/*
 * Contract for a helper that builds a Dialog for an Activity and then styles that dialog's Window.
 */
package com.jalrovik.common.base.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

import androidx.annotation.NonNull;

public interface DialogCallback {

  /** 绑定并返回dialog的视图 */
  @NonNull
  public Dialog bindDialog(Activity act);

  /** 设置样式 */
  public void setWindowStyle(Window window);
}
