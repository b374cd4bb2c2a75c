/*
 * Shows a bundled ad badge image, hidden at first. A FrameLayout holds one ImageView whose
 * visibility the VisibilityCallback methods show and hide toggle. setAppext passes this view to
 * the given object's setHCallback as that callback.
 */
package com.appnext.appnextsdk;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class AdOverlayView extends FrameLayout implements VisibilityCallback
{
    private ImageView imageView = null;
    private String appId=null;
    private Context context=null;

    private Appnext appnext=null;

    /**
     * Without this call the view is never registered and the image stays invisible.
     */
    public void setAppext(final Appnext appnext)
    {
      this.appId = appnext.getAppID();
      this.appnext=appnext;
      this.appnext.setHCallback(this);
    }

    @Override
    public void show()
    {
      this.imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hide()
    {
      // INVISIBLE keeps the image's layout space, unlike GONE.
      this.imageView.setVisibility(View.INVISIBLE);
    }

    private double getScreenSize()
    {
      WindowManager wm = (WindowManager)this.context.getSystemService("window");
      Display display = wm.getDefaultDisplay();
      int width = display.getWidth();
      int height = display.getHeight();

      DisplayMetrics dm = new DisplayMetrics();
      wm.getDefaultDisplay().getMetrics(dm);
      double x = Math.pow(width/dm.xdpi,2);
      double y = Math.pow(height/dm.ydpi,2);
      return Math.sqrt(x+y);
    }

    public AdOverlayView(Context context)
    {
      super(context);
      this.context = context;
      this.imageView = new ImageView(context);
      // Read through the class loader, so ad.png must be packaged at this path among the library's
      // classes rather than in res/.
      this.imageView.setImageDrawable(new BitmapDrawable(context.getResources(),
          this.getClass().getResourceAsStream("/com/appnext/appnextsdk/imgs/ad.png")));
      this.addView(this.imageView);
      // Hidden until Appnext reports a ready ad.
      this.imageView.setVisibility(View.INVISIBLE);
    }
}
