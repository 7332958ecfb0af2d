/*
 * Shows the license screen. Its title, white icon and layout come from resources, and no view is
 * wired up in code.
 */
package de.nortebex.app.ui.info.license;

import de.nortebex.app.R;
import de.nortebex.app.base.BaseActivity;

public class LicenseActivity extends BaseActivity {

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
        return R.string.license;
    }

    @Override
    protected int getIconRes() {
        return R.color.white;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_license;
    }
}
