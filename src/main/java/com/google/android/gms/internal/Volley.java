/*
 * Builds and starts a request queue that caches on disk in a volley folder under the app cache
 * directory and sends requests through a stack chosen by API level.
 */
package com.google.android.gms.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import java.io.File;

public final class Volley
{
  public static RequestQueue newRequestQueue(Context context, HttpStack stack)
  {
    File cacheDir = new File(context.getCacheDir(), "volley");
    String userAgent = "volley/0";
    try
    {
      String packageName = context.getPackageName();
      int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
      // The user agent becomes the package name, a slash and the version code. It stays volley/0
      // if the package lookup fails, and only the pre-Gingerbread HttpClientStack uses it.
      userAgent = packageName + "/" + versionCode;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      // keep the default user agent
    }
    // API 9 and above uses HurlStack. Older devices wrap AndroidHttpClient in HttpClientStack.
    HttpStack httpStack = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ? new HurlStack() : new HttpClientStack(AndroidHttpClient.newInstance(userAgent));
    BasicNetwork network = new BasicNetwork(httpStack);
    RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
    // The queue is started before it is returned, so requests the caller adds are dispatched at
    // once.
    queue.start();
    return queue;
  }
}
