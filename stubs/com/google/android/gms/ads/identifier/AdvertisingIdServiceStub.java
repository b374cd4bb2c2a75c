/*
 * Stand-in for Google Play services' advertising id service on the device: a Binder that answers
 * the two transactions of IAdvertisingIdService with the id and flag it is given. A run registers
 * it with Robolectric's ShadowApplication for the service's bind intent.
 */
package com.google.android.gms.ads.identifier;

import android.os.Binder;
import android.os.Parcel;

public class AdvertisingIdServiceStub extends Binder {
  private final String id;
  private final boolean limitAdTracking;

  public AdvertisingIdServiceStub(String id, boolean limitAdTracking) {
    this.id = id;
    this.limitAdTracking = limitAdTracking;
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
    data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
    if (code == 1) {
      reply.writeNoException();
      reply.writeString(id);
    } else if (code == 2) {
      data.readInt();
      reply.writeNoException();
      reply.writeInt(limitAdTracking ? 1 : 0);
    } else {
      return false;
    }
    return true;
  }
}
