// Stand-in for React Native's ReactActivityDelegate (stubs/host): starts the application's React
// host for the activity, shows the root view (empty: no JavaScript renders here) and tells the host
// which activity is resumed.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) mActivity.getApplication()).getReactHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    getReactHost().start();
    // React Native loads the main component into this view; here the component name goes unused.
    mActivity.setContentView(new View(mActivity));
  }

  public void onResume() {
    getReactHost().onHostResume(mActivity);
  }

  public void onPause() {
    getReactHost().onHostPause(mActivity);
  }
}
