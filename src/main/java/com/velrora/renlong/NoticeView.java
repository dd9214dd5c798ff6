/*
 * Declares one static native method, noticeDialogClose, whose body is in native code.
 */
package com.velrora.renlong;

public class NoticeView {
  public static native void noticeDialogClose();
}
