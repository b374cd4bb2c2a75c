/*
 * Reads the device advertising identifier and its limit-ad-tracking flag from Google Play services
 * entirely by reflection, loading the library classes by name at runtime. Each public path first
 * asks isGooglePlayAvailable for a zero status. It then fetches an info object through
 * getAdvertisingIdInfo and reads one value from it with getIdFromInfo or
 * isLimitAdTrackingFromInfo. Every failure, including a missing class, is swallowed and becomes ""
 * or false.
 */
package com.appnext.appnextsdk;

import android.content.Context;

public class AdIdHelper
{
  private static String googlePlayUtilClass = "com.google.android.gms.common.GooglePlayServicesUtil";
  private static String advertisingIdClientClass = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

  static boolean isGooglePlayAvailable(Context context)
  {
    try
    {
      // The null target plus forClass makes Invoker call the method on the class itself; the
      // Integer it returns is a status code where 0 means the services are usable.
      Object isAvailableResult = new ReflectionUtil.Invoker(null, "isGooglePlayServicesAvailable").forClass(Class.forName(googlePlayUtilClass)).withArg(Context.class, context).invoke();
      if ((isAvailableResult != null) && (((Integer)isAvailableResult).intValue() == 0))
        return true;
      return false;
    }
    catch (Exception e)
    {
    }
    return false;
  }

  static String getAdvertisingId(Context context)
  {
    if (isGooglePlayAvailable(context))
    {
      Object adInfo = null;
      try
      {
        // Each public method fetches its own info object, so reading both the id and the flag
        // costs two library calls.
        adInfo = new ReflectionUtil.Invoker(null, "getAdvertisingIdInfo").forClass(Class.forName(advertisingIdClientClass)).withArg(Context.class, context).invoke();
        if (adInfo != null)
        {
          // A reflection failure inside getIdFromInfo yields "", so the caller tries its second
          // provider.
          return getIdFromInfo(adInfo, "");
        }
      }
      catch (Exception e)
      {
      }
    }
    return "";
  }

  public static boolean isLimitAdTrackingEnabled(Context context)
  {
    if (isGooglePlayAvailable(context))
    {
      Object adInfo = null;
      try
      {
        adInfo = new ReflectionUtil.Invoker(null, "getAdvertisingIdInfo").forClass(Class.forName(advertisingIdClientClass)).withArg(Context.class, context).invoke();
        if (adInfo != null)
        {
          return isLimitAdTrackingFromInfo(adInfo, false);
        }
      }
      catch (Exception e)
      {
      }
    }
    return false;
  }

  static String getIdFromInfo(Object adInfo, String def)
  {
    String uuid = null;
    try
    {
      // def is used only when the reflective call throws; a null returned by getId is passed back
      // as null.
      uuid = (String)new ReflectionUtil.Invoker(adInfo, "getId").invoke();
    }
    catch (Exception e)
    {
      uuid = def;
    }
    return uuid;
  }

  static boolean isLimitAdTrackingFromInfo(Object adInfo, boolean def)
  {
    boolean flagValue = def;
    try
    {
      // A null Boolean leaves def in place, as does any exception.
      Boolean flag = (Boolean)new ReflectionUtil.Invoker(adInfo, "isLimitAdTrackingEnabled").invoke();
      if (flag != null)
        flagValue = flag.booleanValue();
    }
    catch (Exception e)
    {
    }
    return flagValue;
  }
}
