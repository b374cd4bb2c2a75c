/*
 * Checks the welcome wall inside a Robolectric activity by feeding its WebViewClient the URLs the
 * page would load. setUp finds the wall's container as the decor view's last child and its WebView
 * as the container's first child; command sends one wall command, resize runs the animation a
 * command starts, and browser reads the private second WebView. Cases cover the load URL with show
 * and close, maximize and minimize, the installed-package answer, the app page with its loader,
 * store links handed to DownloadService, and closing on error or timeout plus reloading on
 * rotation.
 */
package com.appnext.appnextsdk.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppnextWelcomeTest {
  private static final String WALL = "https://admin.sdkvendor.example/welcomesdk/index.html?id=placement1";
  private static final String APP = "app:{\"androidPackage\":\"com.example.game\",\"urlApp\":\"https://admin.sdkvendor.example/app\"}";

  private ActivityController<Activity> controller;
  private Activity activity;
  private ViewGroup decor;
  private AppnextWelcome welcome;
  private ViewGroup container;
  private WebView webView;
  private int closes;

  @Before
  public void setUp() {
    controller = Robolectric.buildActivity(Activity.class).setup();
    activity = controller.get();
    decor = (ViewGroup) activity.getWindow().getDecorView();
    welcome = new AppnextWelcome(activity, "placement1");
    // Counts close-listener calls.
    welcome.setCloseListener(() -> closes++);
    container = (ViewGroup) decor.getChildAt(decor.getChildCount() - 1);
    webView = (WebView) container.getChildAt(0);
  }

  @Test
  public void wallLoadsWithItsSettingsShowsWhenReadyAndCloses() {
    welcome.setCategory("games");
    welcome.setPublisherKey("key");
    welcome.setTitle("Hi");
    welcome.setSubtitle("Try");
    welcome.setBackgroundColor("000000");
    welcome.setCloseButtonTitle("Close");
    welcome.loadAppWall();
    // Each setter appends one parameter, in the order cat, pbk, title, tstitle, bgc, ctitle.
    assertEquals(WALL + "&cat=games&pbk=key&title=Hi&tstitle=Try&bgc=000000&ctitle=Close", shadowOf(webView).getLastLoadedUrl());
    // The page stays invisible until the ready command; close_appwall makes the container GONE and
    // calls the listener once.
    assertEquals(View.INVISIBLE, webView.getVisibility());
    command("ready");
    assertEquals(View.VISIBLE, webView.getVisibility());
    command("close_appwall");
    assertEquals(View.GONE, container.getVisibility());
    assertEquals(1, closes);
  }

  @Test
  public void maximizeAndMinimizeMoveBetweenTheHeights() {
    // From the start height, maximize animates to 410 and a second maximize starts nothing;
    // minimize then animates to 90, and repeating it also starts nothing.
    assertEquals(410, resize("maximize_screen"));
    assertEquals(-1, resize("maximize_screen"));
    assertEquals(90, resize("minimize_screen"));
    assertEquals(-1, resize("minimize_screen"));
  }

  @Test
  public void pidAnswersTheInstalledPackagesAndTheAccountFlag() {
    PackageInfo installed = new PackageInfo();
    installed.packageName = "com.example.a";
    shadowOf(activity.getPackageManager()).installPackage(installed);
    // Only com.example.a is installed, so it alone comes back, with false as no account exists
    // yet; after a com.google account is added the flag is true and the uninstalled package gives
    // an empty list.
    command("pid:com.example.a,com.example.b");
    assertEquals("javascript:(function() { installedApps('com.example.a',false); })()", shadowOf(webView).getLastLoadedUrl());
    shadowOf(AccountManager.get(activity)).addAccount(new Account("me@example.com", "com.google"));
    command("pid:com.example.b");
    assertEquals("javascript:(function() { installedApps('',true); })()", shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void appOpensItsPageWithTheAnimatedLoaderForTenSeconds() throws Exception {
    // The app command's JSON opens urlApp in the second WebView and adds view 8385, an animation
    // of 25 bitmap frames that is removed after 10 s of main-looper time.
    command(APP);
    assertEquals("https://admin.sdkvendor.example/app", shadowOf(browser()).getLastLoadedUrl());
    AnimationDrawable loader = (AnimationDrawable) ((ImageView) decor.findViewById(8385)).getDrawable();
    assertEquals(25, loader.getNumberOfFrames());
    for (int i = 0; i < 25; i++) {
      assertNotNull(((BitmapDrawable) loader.getFrame(i)).getBitmap());
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertNull(decor.findViewById(8385));
  }

  @Test
  public void storeLinkHandsThePendingPackageToTheDownloadService() throws Exception {
    DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
    ComponentName component = new ComponentName(activity, DownloadService.class);
    // Binding to DownloadService resolves to this real service's binder.
    shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
        new Intent().setComponent(component), component, service.onBind(null));
    command(APP);
    WebView browser = browser();
    // The store link is caught: the pending package goes to DownloadService with added_info 8348
    // and a receiver, the market form of the link is opened and the loader goes away.
    shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "https://play.google.com/store/apps/details?id=com.example.game");
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(activity).getNextStartedService();
    assertEquals(8348, started.getIntExtra("added_info", 0));
    assertEquals("com.example.game", started.getStringExtra("package"));
    assertNotNull(started.getParcelableExtra("receiver"));
    assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());
    assertNull(decor.findViewById(8385));

    shadowOf(activity).clearStartedServices();
    // Malformed app JSON leaves no pending package, so no service starts but the link still opens.
    command("app:{not json");
    shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "market://details?id=com.example.game");
    assertNull(shadowOf(activity).getNextStartedService());
    assertNotNull(shadowOf(activity).getNextStartedActivity());

    // No store app: the link is dropped, and leaving the activity releases the service.
    shadowOf(activity.getApplication()).checkActivities(true);
    shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "market://details?id=com.example.game");
    controller.destroy();
    assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
  }

  @Test
  public void pageErrorAndTimeoutCloseTheWallAndAConfigurationChangeReloadsIt() {
    welcome.loadAppWall();
    WebViewClient page = shadowOf(webView).getWebViewClient();
    // A load error closes the wall at once.
    page.onReceivedError(webView, -2, "unreachable", WALL);
    assertEquals(View.GONE, container.getVisibility());
    assertEquals(1, closes);

    // A page that starts and never finishes closes the wall between 7 and 8 s later.
    page.onPageStarted(webView, WALL, null);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
    assertEquals(1, closes);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(2, closes);

    // Loading a blank page first proves the next load is a reload.
    webView.loadUrl("about:blank");
    int width = container.getLayoutParams().width;
    RuntimeEnvironment.setQualifiers("+land");
    container.dispatchConfigurationChanged(new Configuration());
    // After the landscape change the wall URL is loaded again and the container takes the display
    // width.
    assertEquals(WALL, shadowOf(webView).getLastLoadedUrl().substring(0, WALL.length()));
    assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth(), container.getLayoutParams().width);
    assertTrue(container.getLayoutParams().width != width);
  }

  private void command(String command) {
    // Wall commands arrive as loads of the command scheme, intercepted by the WebViewClient.
    shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "appnext://" + command);
  }

  // The container's height at the end of the resize that the command starts, -1 for none.
  private int resize(String command) {
    // Cleared first so a null animation means this command started none.
    container.clearAnimation();
    command(command);
    Animation animation = container.getAnimation();
    if (animation == null) {
      return -1;
    }
    // The height read afterwards is the one the animation applied when stepped to 1000 ms.
    animation.getTransformation(0, new Transformation());
    animation.getTransformation(1000, new Transformation());
    return container.getLayoutParams().height;
  }

  private WebView browser() throws Exception {
    // browserWebView is private, so it is read reflectively.
    Field browser = AppnextWelcome.class.getDeclaredField("browserWebView");
    browser.setAccessible(true);
    return (WebView) browser.get(welcome);
  }
}
