package com.appnext.appnextsdk;

import android.content.Context;

public class Appnext implements AdManager.AdCallback
{
  private Context context = null;
  private String appID = null;
  private VisibilityCallback hCallback = null;

  public Appnext(Context context, String appID)
  {
    this.context = context;
    this.appID = appID;
  }

  public String getAppID()
  {
    return this.appID;
  }

  public void setHCallback(VisibilityCallback hCallback)
  {
    // The view's callback is kept and the ad request starts at once.
    this.hCallback = hCallback;
    AdManager adManager = AdManager.getInstance(this.context);
    adManager.setCallback(this);
    adManager.requestAd(this.appID);
  }

  public void onAdReady()
  {
    if (this.hCallback != null)
      this.hCallback.show();
  }

  public void onThumbnailReady(String thumbnailUrl)
  {
    // AdManager caches the bitmap itself.
  }

  public void onError()
  {
    if (this.hCallback != null)
      this.hCallback.hide();
  }
}
