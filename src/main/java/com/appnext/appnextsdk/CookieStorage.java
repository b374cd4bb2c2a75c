/*
 * Saves HTTP cookies into the private "appnextCap" preferences as numbered name, value and expiry
 * keys plus a count, and rebuilds a BasicCookieStore from them. One instance is shared, while each
 * getInstance call replaces the static context used for reads and writes. Only name, value and
 * expiry are kept, so every loaded cookie gets the same fixed domain and path "/".
 */
package com.appnext.appnextsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

class CookieStorage {

    private static CookieStorage instance = null;
    private static Context appContext;


  public static CookieStorage getInstance(Context context)
  {
    appContext = context;
    if (instance == null) {
      instance = new CookieStorage();
    }
    return instance;
  }

  private CookieStorage()
  {
  }

  public BasicCookieStore loadCookies()
  {
    BasicCookieStore cookieStore = new BasicCookieStore();
    SharedPreferences settings = appContext.getSharedPreferences("appnextCap", Context.MODE_PRIVATE);
    // Indexes run from 0 to cookiesCount - 1; a count of 2 reads name0/value0/date0 and
    // name1/value1/date1.
    int count = settings.getInt("cookiesCount", 0);
    for (int i = 0; i < count; i++)
    {
      try
      {
        String name = settings.getString("name" + i, "");
        String value = settings.getString("value" + i, "");
        long date = settings.getLong("date" + i, 0L);
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        cookie.setExpiryDate(new Date(date));
        cookie.setDomain("admin.adnetwork.example");
        cookie.setPath("/");
        cookieStore.addCookie(cookie);
      }
      catch (Exception e)
      {
        Log.v("", "");
      }
    }
    return cookieStore;
  }

  public void saveCookies(BasicCookieStore cookieStore)
  {
    SharedPreferences settings = appContext.getSharedPreferences("appnextCap", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    // Clearing first removes keys from a larger earlier set, so indexes past the new count do not
    // linger.
    editor.clear();
    List<Cookie> cookies = cookieStore.getCookies();
    editor.putInt("cookiesCount", cookies.size());
    for (int i = 0; i < cookies.size(); i++)
    {
      try
      {
        // Expiry is stored as epoch milliseconds and restored with new Date.
        long date = cookies.get(i).getExpiryDate().getTime();
        editor.putLong("date" + i, date);
        editor.putString("name" + i, cookies.get(i).getName());
        editor.putString("value" + i, cookies.get(i).getValue());
      }
      catch (Exception e)
      {
        Log.v("", "");
      }
    }
    editor.commit();
  }
}
