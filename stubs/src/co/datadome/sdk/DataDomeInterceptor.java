// Stand-in for DataDome's co.datadome.sdk.DataDomeInterceptor, the OkHttp interceptor of the
// DataDome SDK. Requests pass through unchanged; the cookie jar it wraps keeps the "datadome"
// cookie a server sets in the builder, as the real one keeps it for later requests.
package co.datadome.sdk;

import android.app.Application;

import java.io.IOException;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;

public class DataDomeInterceptor implements Interceptor {

    private static final String COOKIE_NAME = "datadome";

    private final DataDomeSDK.Builder sdk;

    public DataDomeInterceptor(Application application, DataDomeSDK.Builder sdk) {
        this.sdk = sdk;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }

    public CookieJar getDataDomeCookieJar(final CookieJar cookieJar) {
        return new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                for (Cookie cookie : cookies) {
                    if (COOKIE_NAME.equals(cookie.name())) {
                        sdk.setCookie(cookie.toString());
                    }
                }
                cookieJar.saveFromResponse(url, cookies);
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                return cookieJar.loadForRequest(url);
            }
        };
    }
}
