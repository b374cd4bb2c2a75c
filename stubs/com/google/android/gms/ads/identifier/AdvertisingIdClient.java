/*
 * Stand-in for Google Play services' advertising id client library (Play services is a program on
 * the device): only the members that AdIdHelper calls by reflection. It answers the info that its
 * caller set, and throws as unavailable until something is set.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
  private static Info info;

  public static void setInfo(Info newInfo) {
    info = newInfo;
  }

  /**
   * Unlike the real client, allows main-thread calls and ignores context.
   */
  public static Info getAdvertisingIdInfo(Context context) throws IOException {
    if (info == null) {
      throw new IOException("Google Play services unavailable");
    }
    return info;
  }

  public static class Info {
    private final String id;
    private final boolean limitAdTracking;

    public Info(String id, boolean limitAdTracking) {
      this.id = id;
      this.limitAdTracking = limitAdTracking;
    }

    public String getId() {
      return id;
    }

    public boolean isLimitAdTrackingEnabled() {
      return limitAdTracking;
    }
  }
}
