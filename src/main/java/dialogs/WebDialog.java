/*
 * load builds a fresh WebView on each call and lets Config set it up. A plain WebViewClient keeps
 * link navigation inside it. The view is shown in a dialog whose one button closes it.
 */
package dialogs;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.boskuota01.android.R;

import utils.Config;

/** A dialog that shows a web page of the server. */
public class WebDialog {
    private final Activity activity;

    public WebDialog(Activity activity) {
        this.activity = activity;
    }

    public void load(String url) {
        WebView webView = new WebView(activity);
        webView.setId(R.id.webView);
        webView.setWebViewClient(new WebViewClient());
        new Config(activity).setupWebView(activity, webView);
        webView.loadUrl(url);
        new AppDialogBuilder(activity).setView(webView).setPositiveButton(R.string.close, null).show();
    }
}
