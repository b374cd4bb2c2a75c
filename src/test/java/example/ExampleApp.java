/*
 * Shows an app's use of the SDK: an activity puts an AdView in its layout and loads the welcome
 * wall in onCreate, run under Robolectric against AdServerStub. run sets the advertising id,
 * serves one ad and its thumbnail, waits for the ad image to turn visible, then makes the wall
 * visible with the ready command and closes it, printing each outcome.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerStub;
import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import com.appnext.appnextsdk.AdView;
import com.appnext.appnextsdk.Appnext;
import com.appnext.appnextsdk.welcome.AppnextWelcome;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// An app's part: an AdView in its layout and the welcome wall, run against the stand-ins of stubs/.
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

  public static class MainActivity extends Activity {
    AdView adView;
    AppnextWelcome welcome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      FrameLayout layout = new FrameLayout(this);
      adView = new AdView(this);
      layout.addView(adView);
      setContentView(layout);
      // Passing the Appnext object starts the ad request; the image shows once the ad arrives.
      adView.setAppext(new Appnext(this, "example-app-id"));

      welcome = new AppnextWelcome(this, "example-placement");
      // Called when the wall is closed, here by the close_appwall command in run.
      welcome.setCloseListener(() -> System.out.println("app wall closed"));
      welcome.loadAppWall();
    }
  }

  @Test
  public void run() throws Exception {
    // The device's Play services, played by its stand-ins.
    GooglePlayServicesUtil.setAvailability(0);
    // Availability 0 with this info supplies the library's id with limit tracking off.
    AdvertisingIdClient.setInfo(new AdvertisingIdClient.Info("example-advertising-id", false));
    AdServerStub server = new AdServerStub();
    server.putFile("/thumb.png", getClass().getResourceAsStream("/com/appnext/appnextsdk/imgs/ad.png").readAllBytes());
    // One ad with a single affiliate link; its thumbnail URL names the file put above.
    server.setAd("{\"ads\":[{\"blurb\":\"A puzzle a day\",\"thumbnail_url\":\"https://admin.adnetwork.example/thumb.png\","
        + "\"title\":\"Puzzles\",\"campaign\":\"1\",\"id\":\"1\",\"androPck\":\"com.example.puzzles\",\"androAct\":\"Main\","
        + "\"pubapp\":\"1\",\"affLink\":\"https://admin.adnetwork.example/go\"}],\"text\":{\"caption\":\"Try it\",\"play\":\"Play\"},"
        + "\"shouldTerminate\":false,\"pubapp\":\"1\",\"zoneid\":\"1\",\"rnd\":{\"cb\":\"1\"}}");
    try {
      MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
      View adImage = app.adView.getChildAt(0);
      // Up to 2000 rounds of 10 ms, running the main looper's tasks each round, since the request
      // finishes on other threads.
      for (int i = 0; i < 2000 && adImage.getVisibility() != View.VISIBLE; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
      }
      System.out.println("ad view visible: " + (adImage.getVisibility() == View.VISIBLE));

      // The wall's container is the last view added to the window.
      ViewGroup decor = (ViewGroup) app.getWindow().getDecorView();
      WebView wall = (WebView) ((ViewGroup) decor.getChildAt(decor.getChildCount() - 1)).getChildAt(0);
      // The wall's URL was loaded in onCreate, before any command.
      System.out.println("app wall loads " + shadowOf(wall).getLastLoadedUrl());
      // The ready command makes the page visible; close_appwall then calls the close listener.
      shadowOf(wall).getWebViewClient().shouldOverrideUrlLoading(wall, "appnext://ready");
      System.out.println("app wall visible: " + (wall.getVisibility() == View.VISIBLE));
      shadowOf(wall).getWebViewClient().shouldOverrideUrlLoading(wall, "appnext://close_appwall");
    } finally {
      // AdServerStub holds a fixed local port; stopping it frees the port for later tests.
      server.stop();
    }
  }
}
