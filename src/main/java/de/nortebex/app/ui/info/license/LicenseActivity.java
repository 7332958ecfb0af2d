package de.nortebex.app.ui.info.license;

import de.nortebex.app.R;
import de.nortebex.app.base.BaseActivity;

/**
 * License screen, a toolbar with a back button over a white background. Its content comes only
 * from the activity_license layout.
 */
public class LicenseActivity extends BaseActivity {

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
        return R.string.license;
    }

    @Override
    protected int getBackgroundResId() {
        return R.color.white;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_license;
    }
}
