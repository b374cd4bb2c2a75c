package com.appnext.appnextsdk;

class AdInfo
{
  // The Strings start empty: ConfigTask's emptiness check relies on it for the optional pubapp.
  String blurb = "";
  String thumbnailUrl = "";
  String title = "";
  String caption = "";
  String playText = "";
  String campaignId = "";
  String adId = "";
  String packageName = "";
  String activityName = "";
  /**
   * adPubApp holds the ad's own pubapp and pubApp the answer's top-level one, as AdRequestTest
   * checks.
   */
  String adPubApp = "";
  String pubApp = "";
  String affLink = "";
  String affLink1 = "";
  String apk = "";
  String zoneId = "";
  String rndCb = "";
  boolean shouldTerminate = false;
  boolean useWebView = false;
}
