/*
 * Application class that keeps a reference to the current BSTBActivity through setActivity and
 * getActivity.
 */
package com.talnemex.bstb;

public class BSTBApplication extends BSTBBaseApplication {
  private static String TAG = "BSTBApplication";
  private BSTBActivity mActivity;

  public BSTBActivity getActivity() {
    return mActivity;
  }

  public void setActivity(BSTBActivity activity) {
    mActivity = activity;
  }
}
