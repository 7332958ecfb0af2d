/*
 * Shows a static HTML page, bundled in the app's assets, inside a WebView under the impressum
 * title.
 */
package de.nortebex.app.ui.info.impressum;

import android.webkit.WebView;

import de.nortebex.app.R;
import de.nortebex.app.base.BaseActivity;

public class ImpressumActivity extends BaseActivity {

    @Override
    protected boolean hasNoLogo() {
        return false;
    }

    @Override
    protected boolean hasNoBackButton() {
        return false;
    }

    @Override
    protected int getTitleRes() {
        return R.string.impressum;
    }

    @Override
    protected int getIconRes() {
        return R.color.white;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_impressum;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        WebView web = findViewById(R.id.webView);
        web.loadUrl("file:///android_asset/impressum/impressum.html");
    }
}
