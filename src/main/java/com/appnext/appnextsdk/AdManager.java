/*
 * Holds one process-wide ad loader. requestAd starts a ConfigTask that posts a configuration
 * request built from the placement id, advertising id and device string, and turns the first entry
 * of the JSON "ads" array into an AdInfo. On the worker thread the task prefetches the thumbnail
 * into bitmapCache and stores the finished AdInfo in ad. On the main thread, handleResult maps the
 * task's status string to a retry, onError or onAdReady. While ad is non-null requestAd does
 * nothing, so clearAd must run before another fetch. One cookie store, loaded from CookieStorage
 * at construction, is shared by every configuration request and saved after each.
 */
package com.appnext.appnextsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import com.appnext.appnextsdk.welcome.DownloadService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"NewApi"})
public class AdManager
{
  private static AdManager instance = null;

  private Context context = null;
  // Keyed by the exact URL string given to downloadBitmap; synchronized because the ConfigTask
  // worker thread writes it.
  private Map<String, Bitmap> bitmapCache = null;
  // Only the first request built in this process carries firsttime=1; the flag flips before the
  // request is even sent.
  private boolean firstTime = true;
  private String placementId = null;
  private AdCallback callback = null;
  private AdInfo ad = null;
  // Non-null only during the 3-second window after an automatic retry starts; clearHandlerRunnable
  // resets it.
  private Handler handler = null;
  // False once an automatic retry has begun; a success, or the onError that ends a failed retry
  // cycle, sets it back to true.
  private boolean retryEnabled = true;
  private ConfigTask configTask = null;
  // Cached after the first lookup; the "GooglePlayConnectionFailed" marker makes the next lookup
  // try again.
  private String advertisingId = null;
  private BasicHttpContext httpContext = null;
  private CookieStorage cookieStorage = null;
  private BasicCookieStore cookieStore = null;
  // Sent as the canSave query parameter; it is the inverse of the limit-ad-tracking flag read with
  // the id.
  private boolean canSave = false;

  private Runnable clearHandlerRunnable = new Runnable()
  {
    public void run()
    {
      AdManager.this.handler = null;
    }
  };

  private AdManager(Context context)
  {
    this.context = context;
    this.bitmapCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    this.cookieStorage = CookieStorage.getInstance(this.context);
    this.cookieStore = this.cookieStorage.loadCookies();
    this.httpContext = new BasicHttpContext();
    // "http.cookie-store" is the context attribute DefaultHttpClient reads, so requests executed
    // with httpContext send and store cookies through cookieStore.
    this.httpContext.setAttribute("http.cookie-store", this.cookieStore);
  }

  // The context from the first call is kept for the life of the process; later contexts are
  // ignored.
  public static AdManager getInstance(Context context)
  {
    if (instance == null)
      instance = new AdManager(context);
    return instance;
  }

  // An ad already held makes this a no-op with no callback. A running task is cancelled first; a
  // cancelled AsyncTask skips onPostExecute, so only the newest task reports.
  public void requestAd(String placementId)
  {
    this.placementId = placementId;
    if (this.ad == null)
    {
      if (this.configTask != null)
      {
        this.configTask.cancel(true);
        this.configTask = null;
      }
      this.configTask = new ConfigTask();
      // From Honeycomb on, execute() runs tasks serially, so the thread pool is chosen explicitly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        this.configTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      else
        this.configTask.execute();
    }
  }

  void clearAd()
  {
    this.ad = null;
  }

  AdInfo getAd()
  {
    return this.ad;
  }

  private String getAdvertisingId()
  {
    // Re-queried when unknown or after the marker was stored; the caller is the ConfigTask worker
    // thread, so these blocking lookups stay off the main thread.
    if ((this.advertisingId == null) || (this.advertisingId.equals("GooglePlayConnectionFailed")))
    {
      this.advertisingId = AdIdHelper.getAdvertisingId(this.context);
      this.canSave = (!AdIdHelper.isLimitAdTrackingEnabled(this.context));
      // An empty id from the Play services path switches to the second provider, whose limit flag
      // then replaces canSave; if that provider throws, the marker is stored and sent as the id.
      if (this.advertisingId.equals(""))
        try
        {
          this.advertisingId = AdvertisingIdProvider.getInstance(this.context).getAdvertisingId();
          this.canSave = (!AdvertisingIdProvider.getInstance(this.context).isLimitAdTrackingEnabled());
        }
        catch (Exception e)
        {
          e.printStackTrace();
          this.advertisingId = "GooglePlayConnectionFailed";
        }
    }
    return this.advertisingId;
  }

  private String getDeviceInfo()
  {
    String deviceInfo = "android";
    try
    {
      // Spaces become '+', so API 19 yields a string starting "android+19+" followed by
      // manufacturer and model; "android" is kept if encoding fails.
      deviceInfo = URLEncoder.encode("android " + Build.VERSION.SDK_INT + " " + Build.MANUFACTURER + " " + Build.MODEL, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      e.printStackTrace();
    }
    return deviceInfo;
  }

  private boolean isPackageInstalled(String packagename)
  {
    PackageManager pm = this.context.getPackageManager();
    try
    {
      pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
      return true;
    }
    catch (PackageManager.NameNotFoundException e)
    {
    }
    return false;
  }

  private boolean hasDownloadService()
  {
    PackageManager pm = this.context.getPackageManager();

    Intent serviceIntent = new Intent(this.context, DownloadService.class);
    // The check is true only when DownloadService is declared in the manifest.
    List list = pm.queryIntentServices(serviceIntent, PackageManager.MATCH_DEFAULT_ONLY);
    if (list.size() > 0)
    {
      return true;
    }

    return false;
  }

  void setCallback(AdCallback callback)
  {
    this.callback = callback;
  }

  // Blocking download, called from the ConfigTask worker thread; a cached URL returns without
  // network access.
  Bitmap downloadBitmap(String url)
  {
    if (this.bitmapCache.containsKey(url))
      return this.bitmapCache.get(url);

    Bitmap bitmap = null;

    HttpParams httpParameters = new BasicHttpParams();

    httpParameters.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);

    // Connect timeout 10 s, read timeout 15 s.
    HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
    HttpConnectionParams.setSoTimeout(httpParameters, 15000);

    HttpClient httpclient = new DefaultHttpClient(httpParameters);
    HttpGet request = null;
    try
    {
      request = new HttpGet(url.trim());
      HttpResponse response = httpclient.execute(request);
      // Any other status leaves bitmap null.
      if (response.getStatusLine().getStatusCode() == 200)
      {
        HttpEntity responseEntity = response.getEntity();
        if (responseEntity != null)
        {
          InputStream instream = null;
          try
          {
            instream = responseEntity.getContent();
            bitmap = BitmapFactory.decodeStream(new StreamUtils.FlushedInputStream(instream));
          }
          catch (Throwable t)
          {
            // Stream and entity are released before the failure is rethrown; exceptions then reach
            // the catches below, while Errors leave the method.
            if (instream != null)
              instream.close();
            responseEntity.consumeContent();
            throw t;
          }
          try
          {
            if (instream != null)
              instream.close();
            responseEntity.consumeContent();
          }
          catch (IOException e)
          {
            // a failed cleanup keeps the decoded bitmap
            request.abort();
          }
        }
      }
    }
    catch (IOException e)
    {
      bitmap = null;
      if (request != null)
        request.abort();
    }
    catch (IllegalStateException e1)
    {
      if (request != null)
        request.abort();
    }
    catch (Exception e2)
    {
      if (request != null)
        request.abort();
    }
    // Null results are not cached, so a failed or undecodable image is fetched again on the next
    // call.
    if (bitmap != null)
      this.bitmapCache.put(url, bitmap);
    return bitmap;
  }

  boolean isCached(String url)
  {
    return this.bitmapCache.containsKey(url);
  }

  // fetchConfig runs in doInBackground and handleResult in onPostExecute on the main thread. They
  // pass a status string: "" for success, or "error", "json error", "package exist" or null.
  private class ConfigTask extends AsyncTask<Void, Void, String>
  {
    private ConfigTask()
    {
    }

    @Override
    protected String doInBackground(Void[] voids) {
        return fetchConfig(voids);
    }

    @Override
    protected void onPostExecute(String result) {
        handleResult(result);
    }

    protected String fetchConfig(Void[] params)
    {
      String configRequest;

      HttpParams httpParameters = new BasicHttpParams();

      httpParameters.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);

      // Tighter than the thumbnail download: 4 s connect, 8 s read.
      HttpConnectionParams.setConnectionTimeout(httpParameters, 4000);
      HttpConnectionParams.setSoTimeout(httpParameters, 8000);

      HttpClient httpclient = new DefaultHttpClient(httpParameters);
      String firstTimeStr = "&firsttime=0";
      if (AdManager.this.firstTime)
      {
        AdManager.this.firstTime = false;
        firstTimeStr = "&firsttime=1";
      }
      HttpPost request;
      try
      {
        // placementId is concatenated unencoded; a value the URI parser rejects, such as one with
        // a space, makes HttpPost throw, and the null returned is ignored by handleResult without
        // any callback.
        configRequest = "https://admin.adnetwork.example/configuration.aspx?id=" + AdManager.this.placementId + "&adsid=" + AdManager.this.getAdvertisingId() + "&device=" + AdManager.this.getDeviceInfo() + firstTimeStr + "&canSave=" + AdManager.this.canSave;
        request = new HttpPost(configRequest);
      }
      catch (Exception e)
      {
        Log.e("adnetwork SDK", "problem with the placementID");
        return null;
      }
      String response = "error";
      try
      {
        HttpResponse webResponse = httpclient.execute(request, AdManager.this.httpContext);
        // Cookies are saved after every executed request, whatever its status.
        AdManager.this.cookieStorage.saveCookies(AdManager.this.cookieStore);
        HttpEntity responseEntity = webResponse.getEntity();
        String responseString = EntityUtils.toString(responseEntity);
        if (responseString != null)
        {
          AdInfo ad;
          try
          {
            // This exact empty-callback body, and an empty body, count as "error", which reaches
            // onError without a retry.
            if (responseString.equals("{\"rnd\": {\"cb\":\"\"},}"))
            {
              return "error";
            }
            if (responseString.equals(""))
            {
              return "error";
            }

            ad = new AdInfo();
            JSONObject responseJson = new JSONObject(responseString);
            // Required fields use getString or getBoolean, which throw JSONException when missing;
            // that catch returns "error".
            ad.blurb = responseJson.getJSONArray("ads").getJSONObject(0).getString("blurb");
            ad.thumbnailUrl = responseJson.getJSONArray("ads").getJSONObject(0).getString("thumbnail_url");
            if (ad.thumbnailUrl.startsWith("//")) {
              ad.thumbnailUrl = ("https:" + ad.thumbnailUrl);
            }
            ad.title = responseJson.getJSONArray("ads").getJSONObject(0).getString("title");
            ad.caption = responseJson.getJSONObject("text").getString("caption");
            ad.playText = responseJson.getJSONObject("text").getString("play");
            ad.campaignId = responseJson.getJSONArray("ads").getJSONObject(0).getString("campaign");
            ad.adId = responseJson.getJSONArray("ads").getJSONObject(0).getString("id");
            ad.packageName = responseJson.getJSONArray("ads").getJSONObject(0).getString("androPck");
            ad.activityName = responseJson.getJSONArray("ads").getJSONObject(0).getString("androAct");
            ad.shouldTerminate = responseJson.getBoolean("shouldTerminate");
            // Both pubapp reads share one try, so if the ad-level read fails the top-level one is
            // skipped.
            try
            {
              ad.adPubApp = responseJson.getJSONArray("ads").getJSONObject(0).getString("pubapp");
              ad.pubApp = responseJson.getString("pubapp");
            } catch (Exception e) {
            }
            try {
              ad.affLink = responseJson.getJSONArray("ads").getJSONObject(0).getString("affLink");
            } catch (Exception e1) {
              ad.affLink = "";
            }
            try {
              ad.affLink1 = responseJson.getJSONArray("ads").getJSONObject(0).getString("affLink1");
            } catch (Exception e2) {
              ad.affLink1 = "";
            }
            try {
              ad.apk = responseJson.getJSONArray("ads").getJSONObject(0).getString("androApk");
            } catch (Exception e3) {
              ad.apk = "";
            }
            ad.zoneId = responseJson.getString("zoneid");
            ad.rndCb = responseJson.getJSONObject("rnd").getString("cb");
            try
            {
              ad.useWebView = responseJson.getJSONObject("text").getBoolean("webview");
            }
            catch (Exception e)
            {
              ad.useWebView = false;
            }

            // Any empty required field gives "json error", which handleResult treats as retryable.
            if ((ad.blurb.equals("")) || (ad.thumbnailUrl.equals("")) || (ad.caption.equals("")) || (ad.title.equals("")) || (ad.playText.equals("")) || (ad.campaignId.equals("")) || (ad.adId.equals("")) || (ad.packageName.equals("")) || (ad.adPubApp.equals("")) || (ad.pubApp.equals(""))) {
              return "json error";
            }
            // An ad for an app already on the device is skipped as "package exist", also
            // retryable.
            if (AdManager.this.isPackageInstalled(ad.packageName)) {
              return "package exist";
            }
          }
          catch (JSONException e)
          {
            return response;
          }
          catch (Exception e)
          {
            return null;
          }
          try
          {
            boolean nonMarketAppsAllowed = false;
            try
            {
              // Value 1 allows installs from outside the store; a missing setting counts as not
              // allowed.
              if (Settings.Secure.getInt(AdManager.this.context.getContentResolver(), "install_non_market_apps") == 1)
              {
                nonMarketAppsAllowed = true;
              }
            }
            catch (Settings.SettingNotFoundException e) {
            }
            // An ad with an APK but no affiliate link needs sideloading and a declared
            // DownloadService. For example, apk "x.apk", affLink "" and setting 0 is rejected as
            // "package exist"; setting 1 with the service declared passes.
            if ((!ad.apk.equals("")) && (ad.affLink.equals("")) && ((!nonMarketAppsAllowed) || (!AdManager.this.hasDownloadService()))) {
              return "package exist";
            }
            if (AdManager.this.callback != null) {
              // Runs on the worker thread, before the download below, unlike onAdReady and
              // onError.
              AdManager.this.callback.onThumbnailReady(ad.thumbnailUrl);
            }
            // Synchronous prefetch whose result is ignored, so a failed thumbnail still lets the
            // ad through.
            AdManager.this.downloadBitmap(ad.thumbnailUrl);

            // Publishing the ad makes later requestAd calls no-ops until clearAd.
            AdManager.this.ad = ad;
            return "";
          }
          catch (Exception e)
          {
            return null;
          }
        }
      }
      catch (Exception e)
      {
      }
      // Still "error" when the request or body read threw, or the body was null.
      return response;
    }

    protected void handleResult(String result)
    {
      super.onPostExecute(result);
      try
      {
        if (result != null)
        {
          // The first such failure disables retry, opens a 3-second window and re-requests.
          // Failures inside the window re-request at once, and the first failure after it calls
          // onError and re-enables retry. For example, failures at 0 s, 1 s and 4 s re-request
          // twice, then call onError.
          if ((result.equals("package exist")) || (result.equals("json error")))
          {
            if (AdManager.this.handler == null)
            {
              if (AdManager.this.retryEnabled)
              {
                AdManager.this.retryEnabled = false;
                AdManager.this.handler = new Handler();
                AdManager.this.handler.postDelayed(AdManager.this.clearHandlerRunnable, 3000L);
                AdManager.this.requestAd(AdManager.this.placementId);
              }
              else
              {
                AdManager.this.retryEnabled = true;
                if (AdManager.this.callback != null)
                {
                  AdManager.this.callback.onError();
                }
              }
            }
            else
              AdManager.this.requestAd(AdManager.this.placementId);
          }
          else if (result.equals("error"))
          {
            // A plain "error" leaves retryEnabled unchanged.
            if (AdManager.this.callback != null)
            {
              AdManager.this.callback.onError();
            }
          }
          else
          {
            AdManager.this.retryEnabled = true;
            if (AdManager.this.callback != null)
              AdManager.this.callback.onAdReady();
          }
        }
      }
      catch (Exception e)
      {
      }
    }
  }

  // onThumbnailReady is called from the worker thread; onAdReady and onError from the main thread.
  interface AdCallback
  {
    public abstract void onAdReady();

    public abstract void onThumbnailReady(String thumbnailUrl);

    public abstract void onError();
  }
}
