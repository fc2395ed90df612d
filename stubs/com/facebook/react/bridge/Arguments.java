// Stand-in for React Native's Arguments: turns native data into maps that JS receives.
package com.facebook.react.bridge;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class Arguments {
  public static WritableMap fromBundle(Bundle bundle) {
    Map<String, Object> map = new HashMap<>();
    for (String key : bundle.keySet()) {
      // Values stay raw here; React Native converts nested bundles and arrays.
      map.put(key, bundle.get(key));
    }
    return new JavaOnlyMap(map);
  }
}
