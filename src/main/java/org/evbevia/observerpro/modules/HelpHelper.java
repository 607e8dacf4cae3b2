/*
 * Opens an in-app help screen that shows an HTML page in a WebView. It prefers a cached download
 * of the configured help URL and falls back to a bundled asset. start packs the asset path, an
 * existing file path and an encoded anchor into intent extras. HelpActivity reads them back, loads
 * the page bytes, and after each page load asks the page to scroll to the anchor. Mail links in
 * the page go to the app's email helper instead of the WebView.
 */
package org.evbevia.observerpro.modules;

import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.evbevia.observerpro.BaseActivity;
import org.evbevia.observerpro.R;
import org.evbevia.observerpro.util.EmailUtil;
import org.evbevia.observerpro.util.FileUtil;
import org.evbevia.observerpro.util.HttpUtil2;

@SuppressWarnings({"WeakerAccess", "unused"})
public class HelpHelper {

    private static final String TAG = HelpHelper.class.getSimpleName();

    // Extra keys written by start and read by HelpActivity, so both sides must use these same
    // names.
    private static final String INTENT_EXTRA_HTML_ASSET  = "asset";
    private static final String INTENT_EXTRA_HTML_FILE   = "file";
    private static final String INTENT_EXTRA_HTML_ANCHOR = "anchor";

    public static void start(Context context, String assetPath, File file, String anchor) {
        Intent startIntent = new Intent(context, HelpActivity.class);
        if (assetPath != null) {
            startIntent.putExtra(INTENT_EXTRA_HTML_ASSET, assetPath);
        }
        // The file path is passed only if the file exists at this moment. HelpActivity checks
        // again and falls back to the asset otherwise.
        if (file != null && file.exists()) {
            startIntent.putExtra(INTENT_EXTRA_HTML_FILE, file.getAbsolutePath());
        }
        if (anchor != null) {
            String encodedAnchor;
            try {
                // Spaces become underscores before URL-encoding, so an anchor of "Getting started"
                // is sent as Getting_started.
                encodedAnchor = URLEncoder.encode(anchor.replace(" ", "_"), "utf-8");
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                throw new RuntimeException(e);
            }
            startIntent.putExtra(INTENT_EXTRA_HTML_ANCHOR, encodedAnchor);
        }
        context.startActivity(startIntent);
    }

    public static void startDefault(Context context, String anchor) {
        Uri helpURI = getHelpUri(context);
        HttpUtil2.HttpCache httpCache = new HttpUtil2.HttpCache(context);
        // Without a cached copy of the help URL, the bundled asset is the only page source.
        File cachedFile = httpCache.has(helpURI) ? httpCache.get(helpURI) : null;
        HelpHelper.start(context, "help/bundledHelp.html", cachedFile, anchor);
    }

    public static Uri getHelpUri(Context context) {
        return Uri.parse(context.getString(R.string.config_url_help));
    }

    @SuppressWarnings("FieldCanBeLocal")
    public static class HelpActivity extends BaseActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.help);
            setHeaderTitle(getString(R.string.title_help));

            String htmlAsset  = getIntent().getStringExtra(INTENT_EXTRA_HTML_ASSET);
            String htmlFile   = getIntent().getStringExtra(INTENT_EXTRA_HTML_FILE);
            final String htmlAnchor = getIntent().getStringExtra(INTENT_EXTRA_HTML_ANCHOR);

            File htmlFileRef = htmlFile != null ? new File(htmlFile) : null;
            byte[] htmlData = null;
            try {
                // The file takes priority over the asset whenever its path was passed and the file
                // still exists. A read failure leaves htmlData null, which closes the screen
                // below.
                if (htmlFileRef != null && htmlFileRef.exists()) {
                    htmlData = FileUtil.readBytes(HelpActivity.this, null, htmlFileRef);
                } else {
                    htmlData = FileUtil.readBytes(HelpActivity.this, htmlAsset, null);
                }
            } catch (IOException e) {
                Log.e(TAG, e.toString(), e);
            }
            if (htmlData == null) {
                Log.e(TAG, "no html, aborting");
                finish();
                return;
            }

            final WebView webView = findViewById(R.id.webView);
            // JavaScript is enabled because the anchor scroll in onPageFinished runs as a
            // javascript: URL.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setBuiltInZoomControls(true);
            // Base64 keeps a hash or percent sign in the page from being read as URL syntax.
            webView.loadData(Base64.encodeToString(htmlData, Base64.NO_PADDING), "text/html; charset=utf-8", "base64");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Log.d(TAG, "onPageFinished, anchor: '" + htmlAnchor + "'");
                    if (htmlAnchor != null) {
                        // Runs after each page load and calls scrollAnchor in the page's script
                        // with the encoded anchor as its argument.
                        webView.loadUrl("javascript:scrollAnchor(" + htmlAnchor + ");");
                    }
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Mail links open the app's email flow instead of navigating. The page is
                    // reloaded, and returning true stops the WebView from handling the URL itself.
                    if (url.startsWith("mailto:")) {
                        MailTo mailTo = MailTo.parse(url);
                        EmailUtil.sendEmail(HelpActivity.this,
                                mailTo.getTo(),
                                mailTo.getSubject(),
                                mailTo.getBody(),
                                false);
                        view.reload();
                        return true;
                    }
                    // Every other link falls through to the default WebViewClient handling.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });
        }
    }
}
