/*
 * Joins a placement id to a VisibilityCallback: setHCallback makes this object AdManager's
 * callback and asks for an ad, after which onAdReady shows the view and onError hides it.
 */
package com.appnext.appnextsdk;

import android.content.Context;

public class Appnext implements AdManager.AdCallback
{
  private Context context = null;
  private String appID = null;
  private VisibilityCallback visibilityCallback = null;

  public Appnext(Context context, String appID)
  {
    this.context = context;
    this.appID = appID;
  }

  public String getAppID()
  {
    return this.appID;
  }

  public void setHCallback(VisibilityCallback visibilityCallback)
  {
    // The view's callback is kept and the ad request starts at once.
    this.visibilityCallback = visibilityCallback;
    AdManager adManager = AdManager.getInstance(this.context);
    // Registered before requestAd so the result of this request comes back here.
    adManager.setCallback(this);
    adManager.requestAd(this.appID);
  }

  public void onAdReady()
  {
    // Before setHCallback there is no view callback, and events are ignored.
    if (this.visibilityCallback != null)
      this.visibilityCallback.show();
  }

  public void onThumbnailReady(String thumbnailUrl)
  {
    // AdManager caches the bitmap itself.
  }

  public void onError()
  {
    if (this.visibilityCallback != null)
      this.visibilityCallback.hide();
  }
}
