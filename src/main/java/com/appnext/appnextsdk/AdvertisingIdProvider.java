/*
 * Reads the advertising id and the limit-ad-tracking flag by binding to the Play services
 * identifier service and sending it one raw binder transaction per call. getInstance keeps one
 * object but replaces the shared static context on every call, and transact binds through that
 * context, so getInstance must run before either getter. Each getter blocks until the reply or the
 * timeout, reads one value and recycles the reply.
 */
package com.appnext.appnextsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class AdvertisingIdProvider
{
  private static AdvertisingIdProvider instance = null;
  private static Context appContext;

  private static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

  public static AdvertisingIdProvider getInstance(Context context)
  {
    // Overwritten even when the instance already exists, so the last caller's context is the one
    // used for binding.
    appContext = context;
    if (instance == null)
      instance = new AdvertisingIdProvider();
    return instance;
  }

  private AdvertisingIdProvider()
  {
  }

  public String getAdvertisingId() throws Exception
  {
    // Transaction code 1 sends nothing after the interface token; the reply's first value is read
    // as the id string.
    Parcel reply = transact(1, false);
    try
    {
      return reply.readString();
    }
    finally
    {
      reply.recycle();
    }
  }

  public boolean isLimitAdTrackingEnabled() throws Exception
  {
    // Code 2 sends an int 1 after the token; any nonzero int in the reply means tracking is
    // limited.
    Parcel reply = transact(2, true);
    try
    {
      return reply.readInt() != 0;
    }
    finally
    {
      reply.recycle();
    }
  }

  // Binds to Play services' advertising id service and sends one transaction to it. The binder
  // arrives on the main thread, so this waits on a worker thread, 5 s at the most.
  private Parcel transact(int code, boolean withFlag) throws Exception
  {
    final LinkedBlockingQueue<Object> binders = new LinkedBlockingQueue<Object>();
    ServiceConnection connection = new ServiceConnection()
    {
      public void onServiceConnected(ComponentName name, IBinder service)
      {
        // LinkedBlockingQueue rejects null, so a null binder is queued as a marker string; the
        // waiting poll wakes at once and then fails the instanceof check.
        binders.offer(service != null ? service : "no binder");
      }

      public void onServiceDisconnected(ComponentName name)
      {
      }
    };
    Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
    intent.setPackage("com.google.android.gms");
    if (!appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE))
      throw new IOException("advertising id service not found");
    Parcel data = Parcel.obtain();
    Parcel reply = Parcel.obtain();
    try
    {
      // Both a null after 5000 ms and the marker fail the instanceof test and end as an
      // IOException.
      Object binder = binders.poll(5000L, TimeUnit.MILLISECONDS);
      if (!(binder instanceof IBinder))
        throw new IOException("advertising id service did not connect");
      data.writeInterfaceToken(SERVICE_DESCRIPTOR);
      if (withFlag)
        data.writeInt(1);
      ((IBinder)binder).transact(code, data, reply, 0);
      reply.readException();
      return reply;
    }
    catch (Exception e)
    {
      // On success the reply goes to the caller, who recycles it; on any failure it is recycled
      // here before rethrowing.
      reply.recycle();
      throw e;
    }
    finally
    {
      // Reached on every path after a successful bind, so no binding outlives the call.
      data.recycle();
      appContext.unbindService(connection);
    }
  }
}
