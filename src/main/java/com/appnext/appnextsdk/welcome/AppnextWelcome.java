package com.appnext.appnextsdk.welcome;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class AppnextWelcome {

	/**
	 * Root view added to the decor view; applyContainerSize and ResizeAnimation change its layout
	 * params directly.
	 */
	private LinearLayout container;
	private WebView webView;
	/**
	 * Never added to a layout; it only follows a selected app's link until that redirects to a
	 * store URL.
	 */
	private WebView browserWebView;
	
	/**
	 * Set by serviceConnection once bindService connects and cleared on disconnect, so it stays
	 * null until the first connection.
	 */
	private DownloadService downloadService;
	
	private Context context;
	/**
	 * Display size in pixels, refreshed by loadAppWall; ResizeAnimation also uses screenHeight to
	 * compute the container's top margin.
	 */
	private int screenHeight;
    private int screenWidth;
	/**
	 * Tracks whether the panel is at expandedHeight, so a repeated maximize or minimize message
	 * does not run the animation again.
	 */
	private boolean expanded;
	private int expandedHeight;
	private int collapsedHeight;
	
	private String placementId;
	private String pendingPackage;
	
	/**
	 * Query values for loadAppWall; each is URI-encoded, so an empty value yields an empty
	 * parameter.
	 */
	private String category = "";
	private String publisherKey = "";
	private String title = "";
	private String subtitle = "";
	private AppwallCloseListener closeListener;
    private String closeButtonTitle = "";
	private String backgroundColor = "";
	private ConfigurationAwareView configWatcherView;
	private RelativeLayout loaderOverlay;
	/**
	 * Created on the constructing thread, so the close timeout is queued on that thread's looper.
	 */
	private Handler handler = new Handler();
	/**
	 * Created on the first market redirect and reused for every later service request.
	 */
	private DownloadReceiver downloadReceiver;
	
	public AppnextWelcome(Context context, String placementId) {
		this.expanded = false;
		this.context = context;
		this.placementId = placementId;
		
		// The title uses the app's label, or "the app" when the package lookup fails.
		PackageManager pm = this.context.getPackageManager();
		ApplicationInfo applicationInformation = null;
		try {
			applicationInformation = 
					pm.getApplicationInfo(this.context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {

		}
		CharSequence applicationName = 
				((applicationInformation != null) 
						? pm.getApplicationLabel(applicationInformation) 
						: "the app");
		
		this.title = "Welcome to " + applicationName;
		this.subtitle = "People who are using this app are recommending these apps:";
	
		// dpToPx scales by densityDpi/160, so on a 320 dpi screen 410 dp becomes 820 px and 90 dp
		// becomes 180 px.
		this.expandedHeight = this.dpToPx(410.0f);
		this.collapsedHeight = this.dpToPx(90.0f);
		this.container = new LinearLayout(context);
		this.container.setOrientation(LinearLayout.VERTICAL);
		
		this.webView = new WebView(context);
		this.container.addView(this.webView);
	
		// Height 0 with weight 1 makes the WebView take all the vertical space the container has.
		this.webView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		this.webView.getLayoutParams().height = 0;
		
		((LinearLayout.LayoutParams) this.webView.getLayoutParams()).weight = 1.0f;
		
		this.webView.getSettings().setJavaScriptEnabled(true);
		// Every navigation of the page comes here; returning true stops default handling, so links
		// outside the appnext scheme are loaded explicitly into the same view.
		this.webView.setWebViewClient(new WebViewClient() {

					/* (non-Javadoc)
					 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
					 */
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Only a null URL is left to the WebView's default handling.
						boolean result = true;
						
						if (url == null) {
							result = false;
						} else if (url.startsWith("appnext")) {
							
							url = url.substring("appnext://".length());
							if (url.equals("maximize_screen")) {
								// Animates only from collapsed to expanded; a maximize while
								// already expanded is ignored.
								if (AppnextWelcome.this.expanded == false) {
									Animation resizeAnimation = new ResizeAnimation(
											AppnextWelcome.this.collapsedHeight, 
											AppnextWelcome.this.expandedHeight);
									resizeAnimation.setDuration(300);
									resizeAnimation.setInterpolator(new AccelerateInterpolator());
									AppnextWelcome.this.container.startAnimation(resizeAnimation);
									// The flag flips as soon as the animation starts, so it
									// records the target size.
									AppnextWelcome.this.expanded = !expanded;
								}
							} else if (url.equals("minimize_screen")) {
								if (AppnextWelcome.this.expanded == true) {
									Animation  resizeAnimation = new ResizeAnimation(
											AppnextWelcome.this.expandedHeight, 
											AppnextWelcome.this.collapsedHeight);
									resizeAnimation.setDuration(300);
									resizeAnimation.setInterpolator(new AccelerateInterpolator());
									AppnextWelcome.this.container.startAnimation(resizeAnimation);
									AppnextWelcome.this.expanded = !expanded;	
								}
							} else if (url.startsWith("pid:")) {
								
								// Replies with the listed packages that are installed here, e.g.
								// pid:a,b,c with only a and c installed calls installedApps('a,c',
								// ...).
								String[] packageIds = url.substring("pid:".length()).split(",");
								String packagesConcat = "";
								for (String packageId : packageIds) {
									if (isPackageInstalled(packageId)) {
										packagesConcat += packageId + ",";
									}
								}
								
								// Removes the trailing comma; if nothing is installed the empty
								// string is sent.
								if (packagesConcat.length() > 0) {
									packagesConcat = 
											packagesConcat.substring(0, packagesConcat.length() - 1);
								}
								
								// The second argument only tells the page whether an email-style
								// account was found, not the address.
								view.loadUrl(
										"javascript:(function() { installedApps('" + packagesConcat + "',"
										+ ((findAccountEmail().equals("")) ? "false" : "true")
										+ "); })()");
							} else if (url.startsWith("ready")) {
								// The page becomes visible only once it reports ready, and the
								// pending close timeout is cancelled.
								AppnextWelcome.this.webView.setVisibility(View.VISIBLE);
			                    handler.removeCallbacks(hideTimeoutRunnable);
							} else if (url.startsWith("app:")) {
								// The rest of the URL must be JSON with androidPackage and urlApp;
								// on a parse error pendingPackage is cleared and no loader
								// appears.
								String appData = url.substring("app:".length());
								try {
									JSONObject parsedObject = new JSONObject(appData);
									AppnextWelcome.this.pendingPackage = 
											parsedObject.getString("androidPackage");
									// The hidden WebView follows the app link, and its client
									// catches the store redirect later.
									AppnextWelcome.this.browserWebView
											.loadUrl(parsedObject.getString("urlApp"));
									
								} catch(JSONException e) {
									AppnextWelcome.this.pendingPackage = "";
									return result;
								}
								
								showLoader();
							} else if (url.startsWith("close_appwall")) {
								// Hides the panel rather than detaching it, then notifies the
								// listener.
								container.setVisibility(View.GONE);
								if (closeListener != null) {
									closeListener.onClose();
								}
							}
						
						} else {
							view.loadUrl(url);
						}
						return result;
					}

					/* (non-Javadoc)
					 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
					 */
					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						
						super.onPageStarted(view, url, favicon);
						// Each page start schedules a close after 8 seconds; removeCallbacks drops
						// every queued copy, so the ready message or an error cancels all of them
						// at once.
						handler.postDelayed(hideTimeoutRunnable, 8000);
					}

					/* (non-Javadoc)
					 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
					 */
					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						
						super.onReceivedError(view, errorCode, description, failingUrl);
						// Any load error closes the panel and notifies the listener at once.
						container.setVisibility(View.GONE);
						handler.removeCallbacks(hideTimeoutRunnable);
						
						if (closeListener != null) {
							closeListener.onClose();
						}
					}
			});
		
			// The context must be an Activity; any other Context fails this cast.
			ViewGroup rootView = (ViewGroup) ((Activity) this.context).getWindow().getDecorView().getRootView();
			rootView.addView(container);
		
			Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			this.screenHeight = display.getHeight();
			this.screenWidth = display.getWidth();
			
			int contentTopMargin = 0;
			// When the window is not fullscreen, the container is pushed below the status bar
			// using the platform status_bar_height dimension; if that resource is absent the
			// margin stays 0.
			if ((((Activity) this.context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) { 
			
				int resourceId = this.context.getResources().getIdentifier("status_bar_height", "dimen", "android");
			    
				if (resourceId > 0) {
			        contentTopMargin = this.context.getResources().getDimensionPixelSize(resourceId);
			    }
		    }
			
			((FrameLayout.LayoutParams) this.container.getLayoutParams()).gravity = Gravity.TOP;
			this.applyContainerSize(contentTopMargin);
			
			// A zero-size child that exists only to receive configuration changes and window
			// detachment, which reload the page and unbind the service.
			this.configWatcherView = new ConfigurationAwareView(context);
			this.container.addView(this.configWatcherView);
			
			this.configWatcherView.getLayoutParams().width = 0;
			this.configWatcherView.getLayoutParams().height = 0;
			
			this.webView.setVisibility(View.INVISIBLE);
			
			this.browserWebView = new WebView(context);
			this.browserWebView.getSettings().setJavaScriptEnabled(true);
			// Follows redirects of the selected app's link inside the hidden WebView until a Play
			// Store or market link appears.
			this.browserWebView.setWebViewClient(new WebViewClient() {

					/* (non-Javadoc)
					 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
					 */
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						boolean result = true;
				
						if (url == null) {
							result = false;
						} else {
							if (url.startsWith("https://play.google.com/store/apps/")) {
								url = url.replace("https://play.google.com/store/apps/", "market://");
							}
							
							if (url.startsWith("market://")) {
								if ((AppnextWelcome.this.pendingPackage != null) && 
										!AppnextWelcome.this.pendingPackage.equals("")) {
									
									// The added_info value matches the check in
									// DownloadService.onHandleIntent that only queues the package
									// for install polling, with no download.
									Intent downloaderIntent = new Intent(AppnextWelcome.this.context,
							    		    		DownloadService.class);
									downloaderIntent.putExtra("added_info", 8348);
							    	downloaderIntent.putExtra("package", AppnextWelcome.this.pendingPackage);
								
							    	if (AppnextWelcome.this.downloadReceiver == null) { 
							    		AppnextWelcome.this.downloadReceiver = new DownloadReceiver(new Handler());
							    	}
									downloaderIntent.putExtra("receiver", AppnextWelcome.this.downloadReceiver);

									// Binding gives serviceConnection a reference to the service;
									// startService delivers the intent to onHandleIntent.
									AppnextWelcome.this.context.bindService(downloaderIntent, 
											AppnextWelcome.this.serviceConnection, 
											Context.BIND_AUTO_CREATE);
									
									AppnextWelcome.this.context.startService(downloaderIntent);
								}
								
								// The loader is removed and the store link opened even when no
								// package is pending.
								removeLoader();
								openUrl(url);
							} else {
								view.loadUrl(url);
							}
						}
				
						return result;
					}
			});
	}
	
	/**
	 * Runs on garbage collection; any exception, such as from an unbound connection or a null
	 * downloadService, is caught so super.finalize still runs.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			this.context.unbindService(this.serviceConnection);
			this.downloadService.stopSelf();
			this.context = null;
		} catch(Exception e) {
			
		}
		
	    super.finalize();
	}
	
	
	/**
	 * Animates the container height between two pixel sizes while keeping its bottom edge at
	 * screenHeight, by setting the top margin to screenHeight minus the current height.
	 */
	private class ResizeAnimation extends Animation {
	      private final int startSize;
	      private final int sizeDelta;
	   
	      public ResizeAnimation(int startSize, int endSize) {
	         this.startSize = startSize;
	         this.sizeDelta = endSize - startSize;
	      }

	      @Override
	      protected void applyTransformation(float interpolatedTime, 
	    		  	Transformation transformation) {
	    	  
	         ViewGroup.LayoutParams params = 
	        		 AppnextWelcome.this.container.getLayoutParams();
	         // E.g. from 180 to 820 px at interpolatedTime 0.5 gives height 500 and a top margin
	         // of screenHeight minus 500.
	         params.height = (int) (this.startSize+this.sizeDelta*interpolatedTime);
	         ((FrameLayout.MarginLayoutParams) AppnextWelcome.this.container.getLayoutParams())
	         	.setMargins(0, AppnextWelcome.this.screenHeight - params.height, 0, 0);
	         AppnextWelcome.this.container.setLayoutParams(params);
	      }

	      @Override
	      public boolean willChangeBounds() {
	         return true;
	      }

	      @Override
	      public boolean willChangeTransformationMatrix() {
	         return true;
	      }
	   }
	
	public void setCloseListener(AppwallCloseListener closeListener) {
		this.closeListener = closeListener;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}
	
	public void setPublisherKey(String publisherKey) {
		this.publisherKey = publisherKey;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	
	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	public void setCloseButtonTitle(String closeButtonTitle) {
		this.closeButtonTitle = closeButtonTitle;
	}
	
	/**
	 * Load the Appwall after everything is setup.
	 */
	public void loadAppWall() {
		Display display = ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		this.screenHeight = display.getHeight();
		this.screenWidth = display.getWidth();
		
		int contentTopMargin = 0;
		if ((((Activity) this.context).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) { 
		
		    int resourceId = this.context.getResources().getIdentifier("status_bar_height", "dimen", "android"); 
		    if (resourceId > 0) {
		        contentTopMargin = this.context.getResources().getDimensionPixelSize(resourceId);
		    } 
		}
		
		this.applyContainerSize(contentTopMargin);
		
		// Every configured string is URI-encoded into the query, so each load sends all current
		// values.
		String url = "https://admin.sdkvendor.example/welcomesdk/index.html"
				+ "?id=" + Uri.encode(this.placementId)
				+ "&cat=" + Uri.encode(this.category)
				+ "&pbk=" + Uri.encode(this.publisherKey)
				+ "&title=" + Uri.encode(this.title) 
				+ "&tstitle=" + Uri.encode(this.subtitle)
				+ "&bgc=" + Uri.encode(this.backgroundColor)
				+ "&ctitle=" + Uri.encode(this.closeButtonTitle);

		this.webView.loadUrl(url);
		// Hidden again until the new page reports ready; onPageStarted restarts the 8-second
		// timeout.
		this.webView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Scheduled by onPageStarted; runOnUiThread makes the close run on the Activity's UI thread.
	 */
	private Runnable hideTimeoutRunnable = new Runnable() {
		
		@Override
		public void run() {
			((Activity) AppnextWelcome.this.context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					container.setVisibility(View.GONE);
					
					if (closeListener != null) {
						closeListener.onClose();
					}
				}
			});
		}
	};
	
	private class ConfigurationAwareView extends View {

		public ConfigurationAwareView(Context context) {
			super(context);
		}
		
		/**
		 * Any configuration change this view receives, such as rotation, reloads the page so sizes
		 * are recomputed.
		 */
		protected void onConfigurationChanged(Configuration newConfig) {
			AppnextWelcome.this.reloadWall();
			super.onConfigurationChanged(newConfig);
		}
		
		// The window goes when the activity is destroyed, so the service binding is released here.
		protected void onDetachedFromWindow() {
			try {
				// unbindService throws IllegalArgumentException when the connection was never
				// bound; that case is ignored.
				AppnextWelcome.this.context.unbindService(AppnextWelcome.this.serviceConnection);
			} catch(IllegalArgumentException e) {
				
			}
			super.onDetachedFromWindow();
		}
	}
	
	/**
	 * Places the container below contentTopMargin and fills the rest of the screen, e.g. a 1920 px
	 * screen with a 48 px status bar gives height 1872 at top margin 48.
	 */
	private void applyContainerSize(int contentTopMargin) {
		((FrameLayout.MarginLayoutParams) this.container.getLayoutParams())
			.setMargins(0, contentTopMargin, 0, 0);
		this.container.getLayoutParams().height = 
			this.screenHeight - contentTopMargin;
		this.container.getLayoutParams().width = this.screenWidth;
		this.container.requestLayout();
	}
	
	private int dpToPx(float dp) {
	    // densityDpi/160 is the dp-to-pixel factor; the cast truncates rather than rounds.
	    float scale = this.context.getResources().getDisplayMetrics().densityDpi / 160.0f;
	    return (int) (dp * scale);
    }
	
	/**
	 * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Context that may not be an
	 * Activity; if no app can handle the URL, nothing happens.
	 */
	private void openUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			this.context.startActivity(intent);
		} catch(ActivityNotFoundException e) {
			
		}
	}
	
	private void reloadWall() {
		this.loadAppWall();
	}
	
	/**
	 * Returns the first email-shaped name of a com.google account, else the first of a
	 * com.android.email account, else an empty string; a failing getAccounts also yields an empty
	 * string.
	 */
	private String findAccountEmail() {
		Pattern emailAddressPattern = Patterns.EMAIL_ADDRESS;
		Account[] accounts = null;
		
		try {
			accounts = AccountManager.get(this.context).getAccounts();
		} catch(Exception e) {
			accounts = null;
		}
		
		if (accounts != null) {
			for (Account account : accounts) {
			    if (emailAddressPattern.matcher(account.name).matches()) {
			        if(account.type.equals("com.google")) {
			        	return account.name;
			        }
			    }
			}
			
			for (Account account : accounts) {
			    if (emailAddressPattern.matcher(account.name).matches()) {
			        if(account.type.equals("com.android.email")) {
			        	return account.name;
			        }
			    }
			}
		}
		
		return "";
	}
	
	/**
	 * PackageManager throws NameNotFoundException for a package that is not installed, which
	 * becomes false here.
	 */
	private boolean isPackageInstalled(String packageName) {
		PackageManager pm = this.context.getPackageManager();
		boolean installed = false;
		
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
				
		return installed;
	}
	
	/**
	 * Clears and detaches the overlay but keeps the object, so showLoader can rebuild it later.
	 */
	void removeLoader() {
		if (this.loaderOverlay != null) {
			this.loaderOverlay.removeAllViews();
			ViewGroup rootView = (ViewGroup) ((Activity) this.context).getWindow().getDecorView().getRootView();
			rootView.removeView(this.loaderOverlay);
		}
	}
	
	void showLoader() {
		
		// The overlay object is reused and rebuilt only when it has no children, so a call while
		// the loader is already showing does nothing.
		if (this.loaderOverlay == null) {
			this.loaderOverlay = new RelativeLayout(this.context);
		}
		
		if (this.loaderOverlay.getChildCount() <= 0) {
		
			PaintDrawable bg = new PaintDrawable();
			bg.getPaint().setColor(Color.parseColor("#99000000"));
			this.loaderOverlay.setBackgroundDrawable(bg);
		
			if (this.loaderOverlay.getParent() != null) {
				ViewGroup rootView = (ViewGroup) ((Activity) this.context).getWindow().getDecorView().getRootView();
				rootView.removeView(this.loaderOverlay);
			}
		
			ViewGroup rootView = (ViewGroup) ((Activity) this.context).getWindow().getDecorView().getRootView();
			rootView.addView(this.loaderOverlay);
				
			this.loaderOverlay.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			this.loaderOverlay.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		
			ImageView loaderIcon = new ImageView(context);
		
			AnimationDrawable animationDrawable = new AnimationDrawable();
			// Builds a looping 25-frame animation from loader0001.png to loader0025.png at 50 ms
			// each; the zero padding keeps every name four digits wide.
			for (int drawableCounter = 1;drawableCounter <= 25; drawableCounter++) {
				Drawable drawable = null;
				if (drawableCounter < 10) {
					drawable = loadLoaderFrame("loader000" + drawableCounter + ".png");
				} else {
					drawable = loadLoaderFrame("loader00" + drawableCounter + ".png");
				}
			
				animationDrawable.addFrame(drawable, 50);
			}
		
			loaderIcon.setImageDrawable(animationDrawable);
			animationDrawable.setOneShot(false);
			animationDrawable.start();
		
			this.loaderOverlay.addView(loaderIcon);
			((RelativeLayout.LayoutParams) loaderIcon.getLayoutParams())
					.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			// The ids let the icon be placed ABOVE the message in the RelativeLayout.
			loaderIcon.setId(8385);
			loaderIcon.getLayoutParams().width = this.dpToPx(195.0f);
			loaderIcon.getLayoutParams().height = this.dpToPx(84.0f);
		
			this.loaderOverlay.setVisibility(View.GONE);
			// An empty click listener makes the overlay take taps so they do not reach the panel
			// beneath it.
			this.loaderOverlay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
								
				}
			});
				
			TextView message = new TextView(context);
			message.setText("Opening Play Store...");
			message.setTextColor(Color.WHITE);
			message.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			message.setId(8387);

			this.loaderOverlay.addView(message);
				
			((RelativeLayout.LayoutParams) message.getLayoutParams())
					.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			this.loaderOverlay.setVisibility(View.VISIBLE);
		
			((RelativeLayout.LayoutParams) loaderIcon.getLayoutParams())
								.addRule(RelativeLayout.ABOVE, message.getId());
				
			// Removes the loader after 10 seconds even if no store redirect arrives.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					AppnextWelcome.this.removeLoader();
				}
			}, 10000);
		}
	}
	
	/**
	 * Reads the frame from the classpath under /com/appnext/appnextsdk/imgs/ rather than from
	 * Android resources.
	 */
	private Drawable loadLoaderFrame(String frameName) {
		InputStream drawableStream = this.getClass()
				.getResourceAsStream("/com/appnext/appnextsdk/imgs/" + frameName);
		
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), drawableStream);
		try {
			drawableStream.close();
		} catch(IOException e) {
			
		}
		return drawable.getCurrent();
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			AppnextWelcome.this.downloadService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			AppnextWelcome.this.downloadService = ((DownloadService.LocalBinder) service).getService();
		}
	};
	
	/**
	 * Handed to DownloadService so it can send result codes back; results arrive on the Handler
	 * given here and only reach the base implementation.
	 */
	private class DownloadReceiver extends ResultReceiver {

		public DownloadReceiver(Handler handler) {
			super(handler);
		}

		/* (non-Javadoc)
		 * @see android.os.ResultReceiver#onReceiveResult(int, android.os.Bundle)
		 */
		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);
		}
	}
}
