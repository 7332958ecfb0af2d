package de.nortebex.app.ui.info.impressum;

import android.webkit.WebView;

import de.nortebex.app.R;
import de.nortebex.app.base.BaseActivity;

/**
 * Displays the impressum page bundled with the app in a WebView on a white background.
 */
public class ImpressumActivity extends BaseActivity {

    @Override
    protected boolean hasToolbar() {
        return true;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected int getTitleResId() {
        return R.string.impressum;
    }

    @Override
    protected int getBackgroundResId() {
        return R.color.white;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_impressum;
    }

    @Override
    protected void initViews() {
        super.initViews();
        WebView web = (WebView) findViewById(R.id.webView);
        web.loadUrl("file:///android_asset/impressum/impressum.html");
    }
}
