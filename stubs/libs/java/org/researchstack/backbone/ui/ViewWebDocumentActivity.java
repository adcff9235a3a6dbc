// Stand-in for ResearchStack (not served by any registry here): only the members this app calls.
package org.researchstack.backbone.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the document at a path or URL in a WebView, under a title. */
public class ViewWebDocumentActivity extends AppCompatActivity {
    private static final String EXTRA_TITLE = "ViewWebDocumentActivity.Title";
    private static final String EXTRA_PATH = "ViewWebDocumentActivity.Path";

    public static Intent newIntentForContent(Context context, String title, String path) {
        return new Intent(context, ViewWebDocumentActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_PATH, path);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_PATH));
    }
}
