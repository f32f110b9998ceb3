/*
 * Callbacks that supply a dialog's layout id, theme id and window style, set up its views with the
 * owning BaseDialogFragment, and receive its cancel and dismiss events.
 */
package com.jalrovik.common.base.dialog;

import android.view.View;
import android.view.Window;

public interface DialogLayoutCallback {
  //设置布局文件
  public int bindLayout();
  //初始化布局文件
  public void initView(final BaseDialogFragment dialog, View v);
  //控制Dialog宽高,在此前必须首先调用bindLayout方法
  public void setWindowStyle(Window window);
  //Dialog的cancelable设置为true时作用,点击Dialog安装弹窗外区域调用,及点击返回键时调用,在此方法中,需手动调用Dialog的dismiss方法关闭dialog
  public void onCancel(BaseDialogFragment fragment);
  //Dialog消失回调,在dismiss后触发
  public void onDismiss(BaseDialogFragment fragment);
  //设置Dialog主题,可在values文件夹中进行配置
  public int bindTheme();
}
