/*
 * Stand-in for Google Play services' client library (Play services is a program on the device):
 * only the member that AdIdHelper calls by reflection. It answers what its caller set, and
 * SERVICE_MISSING (1) until something is set.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
  private static int availability = 1;

  public static void setAvailability(int result) {
    availability = result;
  }

  /**
   * Ignores context; real one checks device.
   */
  public static int isGooglePlayServicesAvailable(Context context) {
    return availability;
  }
}
