/*
 * Runs DownloadService's intent handling directly and records each result its receiver gets as one
 * string. One test queues packages, installs them and checks that each is reported once and only a
 * package with a launcher activity is launched; the other downloads a file from AdServerStub to a
 * given path, then checks the results of the copy, of the later install and of a missing file.
 */
package com.appnext.appnextsdk.welcome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import adserver.AdServerStub;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
  private final List<String> results = new ArrayList<>();
  /**
   * With a null handler, send calls onReceiveResult on the sending thread, so results are in the
   * list as soon as the service returns.
   */
  private final ResultReceiver receiver = new ResultReceiver(null) {
    @Override
    protected void onReceiveResult(int resultCode, Bundle data) {
      // 8346 adds guid, zone and isApk, 8344 and 8345 add len; in "8346 g1  0" the double space is
      // an empty zone.
      results.add(resultCode + (resultCode == 8346 ? " " + data.getString("guid") + " " + data.getString("zone") + " " + data.getString("isApk")
          : resultCode == 8344 || resultCode == 8345 ? " " + data.getInt("len") : ""));
    }
  };
  private DownloadService service;

  @Before
  public void setUp() {
    service = Robolectric.buildService(DownloadService.class).create().get();
  }

  @Test
  public void queuedPackageIsReportedAndLaunchedOnceWhenInstalled() throws Exception {
    // As the wall starts it: on IntentService's worker thread, whose looper quits when the service stops.
    ServiceController<DownloadService> started = Robolectric.buildService(DownloadService.class).create();
    started.withIntent(request("com.example.game").putExtra("added_info", 8348)).startCommand(0, 1);
    started.withIntent(request("com.example.widget").putExtra("added_info", 8348).putExtra("guid", "g2")).startCommand(0, 2);
    // mServiceLooper is IntentService's private worker looper; idling it runs both queued starts
    // before the service is destroyed.
    Field worker = IntentService.class.getDeclaredField("mServiceLooper");
    worker.setAccessible(true);
    shadowOf((Looper) worker.get(started.get())).idle();
    started.destroy();
    poll();
    // Nothing is reported while the packages are missing.
    assertEquals(List.of(), results);
    install("com.example.game");
    PackageInfo noLauncher = new PackageInfo();
    noLauncher.packageName = "com.example.widget";
    // Installed without a launcher activity, so it is reported but not launched.
    shadowOf(service.getPackageManager()).installPackage(noLauncher);
    poll();
    poll();
    // Two 10 s polls report each package once.
    assertEquals(List.of("8346 g1  0", "8346 g2  0"), results);
    assertEquals("com.example.game", shadowOf(started.get()).getNextStartedActivity().getComponent().getPackageName());
    // Only the game was launched, and only once.
    assertNull(shadowOf(started.get()).getNextStartedActivity());
  }

  @Test
  public void downloadLandsAtTheLocationAndQueuesThePackage() throws Exception {
    AdServerStub server = new AdServerStub();
    try {
      byte[] apk = new byte[3000];
      // The last byte is set so a copy cut short would not match.
      apk[2999] = 7;
      server.putFile("/game.apk", apk);
      File location = new File(service.getCacheDir(), "game.apk");
      service.onHandleIntent(request("com.example.game").putExtra("url", "https://admin.adnetwork.example/game.apk")
          .putExtra("location", location.getPath()).putExtra("zone", "z1"));
      assertArrayEquals(apk, Files.readAllBytes(location.toPath()));
      // After the copy matches, the receiver's first two results and its last one are checked in
      // order.
      assertEquals(List.of("8345 70", "8345 2"), results.subList(0, 2));
      assertEquals("8344 2", results.get(results.size() - 1));
      results.clear();
      install("com.example.game");
      poll();
      // Installing the downloaded package reports it with the zone given to the download.
      assertEquals(List.of("8346 g1 z1 0"), results);

      service.onHandleIntent(request("com.example.other").putExtra("url", "https://admin.adnetwork.example/missing.apk")
          .putExtra("location", location.getPath()));
      // A missing file makes AdServerStub answer 404, and the last result is 8347.
      assertEquals("8347", results.get(results.size() - 1));
    } finally {
      server.stop();
    }
  }

  private Intent request(String packageName) {
    // Every request shares guid g1, isApk 0 and the recording receiver.
    return new Intent().putExtra("package", packageName).putExtra("guid", "g1").putExtra("isApk", "0").putExtra("receiver", receiver);
  }

  private void poll() {
    // Moves the main clock 10 s so checks scheduled on it run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
  }

  private void install(String packageName) {
    PackageInfo info = new PackageInfo();
    info.packageName = packageName;
    shadowOf(service.getPackageManager()).installPackage(info);
    ComponentName main = new ComponentName(packageName, packageName + ".Main");
    // A MAIN/LAUNCHER filter lets the package resolve to a launch intent.
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(service.getPackageManager()).addActivityIfNotPresent(main);
    shadowOf(service.getPackageManager()).addIntentFilterForActivity(main, launcher);
  }
}
