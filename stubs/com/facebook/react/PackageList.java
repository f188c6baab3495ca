// Stand-in for the package list that React Native / Expo autolinking generates: the Expo module
// classes that the app's expo-module.config.json (a class-path resource) names for Android.
package com.facebook.react;

import android.app.Application;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class PackageList {
  private static final String CONFIG = "expo-module.config.json";

  public PackageList(Application application) {}

  public List<String> getPackages() {
    try (InputStream in = PackageList.class.getClassLoader().getResourceAsStream(CONFIG)) {
      if (in == null) throw new IllegalStateException(CONFIG + " is not on the class path");
      JSONArray modules = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))
          .getJSONObject("android")
          .getJSONArray("modules");
      List<String> packages = new ArrayList<>();
      for (int i = 0; i < modules.length(); i++) packages.add(modules.getString(i));
      return packages;
    } catch (Exception e) {
      throw new IllegalStateException("cannot read " + CONFIG, e);
    }
  }
}
