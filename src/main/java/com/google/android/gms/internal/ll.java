package com.google.android.gms.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import java.io.File;

public final class ll
{
  public static arg a(Context context, lg stack)
  {
    File cacheDir = new File(context.getCacheDir(), "volley");
    // Fallback used when the package lookup throws. Only the pre-9 stack below receives the user
    // agent.
    String userAgent = "volley/0";
    try
    {
      String packageName = context.getPackageName();
      int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
      userAgent = packageName + "/" + versionCode;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      // keep the default user agent
    }
    // API 9 and above uses lh. Older devices wrap AndroidHttpClient in jk.
    lg httpStack = Build.VERSION.SDK_INT >= 9 ? new lh() : new jk(AndroidHttpClient.newInstance(userAgent));
    ce network = new ce(httpStack);
    arg queue = new arg(new fg(cacheDir), network);
    queue.a();
    return queue;
  }
}
