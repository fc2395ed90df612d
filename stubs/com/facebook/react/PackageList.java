// Stand-in for React Native's autolinked package list. Nothing is autolinked here (the settings
// library is linked by hand in MainApplication), so it gives a new, empty, mutable list.
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {}

  /**
   * React Native's list also holds MainReactPackage; this one never does.
   */
  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>();
  }
}
