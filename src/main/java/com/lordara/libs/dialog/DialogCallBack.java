/*
 * Single-method callback that receives an integer id when a click is reported.
 */
package com.lordara.libs.dialog;

public interface DialogCallBack {
  void onClick(int clickId);
}
