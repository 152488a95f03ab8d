/*
 * Full-screen web page viewer configured entirely through intent extras. Callers fill an intent
 * with the static setters before starting the activity, and onCreate reads the extras back with
 * defaults: no title change, zoom enabled, and registered-user scope when an extra is absent.
 * JavaScript, DOM storage and databases are switched on, and navigation stays inside the view.
 */
package unique.packagename.dialer;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unique.packagename.BuildConfig;
import unique.packagename.R;
import unique.packagename.VippieActionBarActivity;

public class SimpleWebView extends VippieActionBarActivity {

    
    /**
     * Extra keys shared by the static setters and onCreate; a caller using different keys would
     * get the defaults.
     */
    private static final String EXTRA_URI = "extra_uri";
    private static final String EXTRA_TITLE_ID = "extra_title_ID";
    private static final String EXTRA_ZOOMING = "extra_zooming";
    private static final String EXTRA_IS_SCOPE_OF_REGISTERED_USER =  "extra_scope_of_registered_user";

    @Override
    public String getName() {
        return null;
    }

    public static void setWebViewUri(Intent intent, String uriToLoad) {
        intent.putExtra(EXTRA_URI, uriToLoad);
    }

    public static void setTitleId(Intent intent, int titleId) {
        intent.putExtra(EXTRA_TITLE_ID, titleId);
    }

    public static void setWebZoomingForce(Intent intent, boolean zoomingForce) {
        intent.putExtra(EXTRA_ZOOMING, zoomingForce);
    }

    public static void setIsScopeOfRegisteredUser(Intent intent, boolean isScopeOfRegisteredUser) {
        intent.putExtra(EXTRA_IS_SCOPE_OF_REGISTERED_USER, isScopeOfRegisteredUser);
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view);

        final String uriToLoad = getIntent().getStringExtra(EXTRA_URI);
        final int titleId = getIntent().getIntExtra(EXTRA_TITLE_ID, 0);
        // Defaults to true, so zoom is on unless a caller explicitly turns it off.
        final boolean zoomingForce = getIntent().getBooleanExtra(EXTRA_ZOOMING, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of the page is allowed only in debug builds and only where the API
            // exists.
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }

        final WebView webView = (WebView) findViewById(R.id.web_view_screen);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setTextSize(WebSettings.TextSize.SMALLEST);
        webView.getSettings().setSupportZoom(zoomingForce);
        webView.getSettings().setBuiltInZoomControls(zoomingForce);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        if(Build.VERSION.SDK_INT <Build.VERSION_CODES.KITKAT){
            // An explicit database path is given only on older releases; from that release on the
            // setting has no effect.
            webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        }


        webView.setWebViewClient(provideCustomWebViewClient());
        webView.loadUrl(uriToLoad);
        // A missing title extra reads as 0, which keeps the activity's existing title.
        if (titleId > 0) {
            setTitle(titleId);
        }
    }

    private WebViewClient provideCustomWebViewClient() {

        return new WebViewClient()

        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every clicked link itself instead of
                // handing it to an external browser.
                return false;
            }

        };
    }

    @Override
    public boolean isActivityInScopeOfRegisteredUser() {
        // Without the extra the page counts as part of the registered-user area.
        return getIntent().getBooleanExtra(EXTRA_IS_SCOPE_OF_REGISTERED_USER, true);
    }
}
