/*
 * Lets an ad view appear when an ad is ready and hide on error.
 */
package com.appnext.appnextsdk;

public interface VisibilityCallback
{
  public abstract void show();

  public abstract void hide();
}
