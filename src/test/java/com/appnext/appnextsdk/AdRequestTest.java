/*
 * Drives ad requests end to end against AdServerStub and checks what reaches the view and the
 * wire. Each test starts from reset AdManager and CookieStorage singletons, issues requests
 * through Appnext objects whose callbacks count shows and hides, and reads the recorded
 * /configuration.aspx queries. Cases cover field parsing and thumbnail caching, empty answers
 * failing without retry, rejected ads retried then failed, cookie reuse after a new start, the
 * advertising id sources with canSave, and a refused placement id.
 */
package com.appnext.appnextsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerStub;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import com.appnext.appnextsdk.welcome.DownloadService;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.identifier.AdvertisingIdServiceStub;
import com.google.android.gms.common.GooglePlayServicesUtil;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {
  static final String THUMBNAIL = "https://admin.adnetwork.example/thumb.png";
  /**
   * The assertions below map the ad's own pubapp to adPubApp, the top-level pubapp to pubApp,
   * text.caption and text.play to caption and playText, and rnd.cb to rndCb.
   */
  static final String AD = "{\"ads\":[{\"blurb\":\"Fun\",\"thumbnail_url\":\"" + THUMBNAIL + "\","
      + "\"title\":\"Game\",\"campaign\":\"c1\",\"id\":\"7\",\"androPck\":\"com.example.game\","
      + "\"androAct\":\"Main\",\"pubapp\":\"p\",\"affLink\":\"https://a\",\"affLink1\":\"https://b\"}],"
      + "\"text\":{\"caption\":\"Try it\",\"play\":\"Play\"},\"shouldTerminate\":false,\"pubapp\":\"pp\","
      + "\"zoneid\":\"z1\",\"rnd\":{\"cb\":\"cb1\"}}";

  private final Application context = RuntimeEnvironment.getApplication();
  /**
   * One-element arrays so the anonymous callback in request can count; counts run on across all
   * requests of a test.
   */
  private final int[] shows = new int[1];
  private final int[] hides = new int[1];
  private AdServerStub server;

  @Before
  public void setUp() throws Exception {
    resetSingletons();
    // Baseline is availability 1 with no library id; in these tests availability 0 takes the id
    // from AdvertisingIdClient and 1 from the bound service.
    GooglePlayServicesUtil.setAvailability(1);
    AdvertisingIdClient.setInfo(null);
    server = new AdServerStub();
    server.putFile("/thumb.png", getClass().getResourceAsStream("/com/appnext/appnextsdk/imgs/ad.png").readAllBytes());
  }

  @After
  public void tearDown() {
    // AdServerStub binds a fixed local port, so it has to be stopped before the next test builds
    // one.
    server.stop();
  }

  @Test
  public void adReachesTheViewWithItsFieldsThumbnailAndDevice() {
    GooglePlayServicesUtil.setAvailability(0);
    AdvertisingIdClient.setInfo(new AdvertisingIdClient.Info("lib-id", false));
    server.setAd(AD);
    AdView adView = new AdView(context);
    View image = adView.getChildAt(0);
    assertEquals(View.INVISIBLE, image.getVisibility());
    adView.setAppext(new Appnext(context, "placement1"));
    // setAppext starts the request; the image turns visible only once the ad is shown.
    waitFor(() -> image.getVisibility() == View.VISIBLE);

    AdManager adManager = AdManager.getInstance(context);
    AdInfo ad = adManager.getAd();
    assertEquals("Fun|Game|Try it|Play|c1|7|com.example.game|Main|p|pp|z1|cb1", String.join("|", ad.blurb, ad.title,
        ad.caption, ad.playText, ad.campaignId, ad.adId, ad.packageName, ad.activityName, ad.adPubApp, ad.pubApp,
        ad.zoneId, ad.rndCb));
    assertEquals("https://a", ad.affLink);
    assertEquals("https://b", ad.affLink1);
    assertTrue(adManager.isCached(THUMBNAIL));
    String query = configQueries().get(0);
    // First request of a fresh AdManager carries firsttime=1, and canSave=true follows from limit
    // tracking being off; the pattern escapes plus signs to match them literally in the raw query.
    assertTrue(query, query.matches("id=placement1&adsid=lib-id&device=android\\+35\\+.*&firsttime=1&canSave=true"));

    // Clearing the cached ad forces a second network request, which now carries firsttime=0.
    adManager.clearAd();
    request("placement1");
    waitFor(() -> shows[0] == 1);
    assertTrue(configQueries().get(1).contains("&firsttime=0&"));

    adManager.clearAd();
    AdOverlayView overlay = new AdOverlayView(context);
    overlay.setAppext(new Appnext(context, "placement1"));
    waitFor(() -> overlay.getChildAt(0).getVisibility() == View.VISIBLE);
  }

  @Test
  public void emptyAnswersFailWithoutRetry() {
    // An empty body and a JSON whose rnd.cb is empty each end with exactly one hide and one
    // request, so neither is retried.
    for (String answer : new String[] {"", "{\"rnd\": {\"cb\":\"\"},}"}) {
      int before = hides[0];
      server.setAd(answer);
      request("placement1");
      waitFor(() -> hides[0] == before + 1);
      assertEquals(before + 1, configQueries().size());
    }
    assertEquals(0, shows[0]);
  }

  @Test
  public void jsonErrorAndInstalledAppRetryThenFailAfterTheWindow() {
    // An ad missing its own pubapp key is retried then failed, and so is a complete ad whose
    // package is already installed.
    assertRetriedThenFailed(AD.replace("\"pubapp\":\"p\",", ""));
    PackageInfo installed = new PackageInfo();
    installed.packageName = "com.example.game";
    shadowOf(context.getPackageManager()).installPackage(installed);
    assertRetriedThenFailed(AD);
  }

  @Test
  public void apkOnlyAdNeedsUnknownSourcesAndTheDownloadService() {
    // Swapping both affiliate links for androApk gives an ad that fails until unknown sources are
    // allowed, and fails again once DownloadService is removed.
    String apkOnly = AD.replace("\"affLink\":\"https://a\",\"affLink1\":\"https://b\"", "\"androApk\":\"https://c\"");
    assertRetriedThenFailed(apkOnly);

    Settings.Secure.putInt(context.getContentResolver(), "install_non_market_apps", 1);
    server.setAd(apkOnly);
    request("placement1");
    waitFor(() -> shows[0] == 1);

    AdManager.getInstance(context).clearAd();
    shadowOf(context.getPackageManager()).removeService(new ComponentName(context, DownloadService.class));
    assertRetriedThenFailed(apkOnly);
  }

  @Test
  public void cookiesAreSentAgainAfterANewAppStart() throws Exception {
    server.setAd("");
    request("placement1");
    waitFor(() -> hides[0] == 1);
    resetSingletons();
    request("placement1");
    waitFor(() -> hides[0] == 2);
    // Each answer sets a new session cookie; the first one, session=1, is still sent after both
    // singletons are reset, so it was kept beyond them.
    assertEquals("session=1", server.requests().get(1).cookie);
  }

  @Test
  public void advertisingIdFallsBackToTheBoundServiceThenToAMarker() throws Exception {
    server.setAd("");
    GooglePlayServicesUtil.setAvailability(0);
    AdvertisingIdClient.setInfo(new AdvertisingIdClient.Info("lib-id", false) {
      public String getId() {
        throw new IllegalStateException("no id");
      }
    });
    // getId throwing yields this marker in place of an id.
    assertTrue(freshQuery().contains("&adsid=GooglePlayConnectionFailed&"));
    GooglePlayServicesUtil.setAvailability(1);

    Intent bind = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
    shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind,
        new ComponentName("com.google.android.gms", "AdvertisingIdService"), new AdvertisingIdServiceStub("svc-id", true));
    String query = freshQuery();
    // A bound service reporting limited tracking has its id sent and turns canSave false.
    assertTrue(query, query.contains("&adsid=svc-id&") && query.endsWith("&canSave=false"));

    GooglePlayServicesUtil.setAvailability(0);
    AdvertisingIdClient.setInfo(new AdvertisingIdClient.Info("lib-id", true));
    query = freshQuery();
    // The library path carries the limit flag into canSave the same way.
    assertTrue(query, query.contains("&adsid=lib-id&") && query.endsWith("&canSave=false"));
  }

  @Test
  public void placementIdWithASpaceMakesNoRequest() throws Exception {
    request("bad id");
    // configTask is private, so it is read reflectively to wait for its end; the space stops the
    // request and no callback fires.
    Field task = AdManager.class.getDeclaredField("configTask");
    task.setAccessible(true);
    AsyncTask<?, ?, ?> configTask = (AsyncTask<?, ?, ?>) task.get(AdManager.getInstance(context));
    waitFor(() -> configTask.getStatus() == AsyncTask.Status.FINISHED);
    assertEquals(0, server.requests().size());
    assertEquals(0, shows[0] + hides[0]);
  }

  private void assertRetriedThenFailed(String ad) {
    int requests = configQueries().size();
    int before = hides[0];
    server.setAd(ad);
    request("placement1");
    // At least two more requests with no hide show the retry; moving the main clock 3 s then lets
    // the single failure through.
    waitFor(() -> configQueries().size() >= requests + 2);
    assertEquals(before, hides[0]);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    waitFor(() -> hides[0] == before + 1);
  }

  private String freshQuery() throws Exception {
    // The reset makes each query the first of a new AdManager; callers serve an empty answer, so
    // every request ends with a hide.
    resetSingletons();
    int before = hides[0];
    request("placement1");
    waitFor(() -> hides[0] == before + 1);
    List<String> queries = configQueries();
    return queries.get(queries.size() - 1);
  }

  private void request(String placementId) {
    new Appnext(context, placementId).setHCallback(new VisibilityCallback() {
      public void show() {
        shows[0]++;
      }

      public void hide() {
        hides[0]++;
      }
    });
  }

  private List<String> configQueries() {
    // Thumbnail downloads are left out, so indexes count ad requests only.
    return server.requests().stream().filter(r -> r.path.equals("/configuration.aspx")).map(r -> r.query)
        .collect(Collectors.toList());
  }

  static void waitFor(BooleanSupplier done) {
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
      // Network work runs on other threads while results post to the main looper, so each round
      // runs its queued tasks before checking; it gives up after 20 s.
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        return;
      }
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("timed out");
  }

  // Each test starts as a new app process would.
  static void resetSingletons() throws Exception {
    // Nulls each class's static instance so the next getInstance builds a new one.
    for (Class<?> type : new Class<?>[] {AdManager.class, CookieStorage.class}) {
      Field instance = type.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, null);
    }
  }
}
