/*
 * Stand-in for the framework's android.net.http.AndroidHttpClient, which the android-all jar
 * lacks: com.google.android.gms.internal.Volley creates one for old devices only. It makes no
 * connection.
 */
package android.net.http;

public final class AndroidHttpClient {

    private AndroidHttpClient() { }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient();
    }
}
