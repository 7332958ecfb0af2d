/*
 * Shows the app version on a button and opens the impressum and license screens. Its reset button
 * asks the current lamp to reset its configuration at once, with no confirmation step.
 */
package de.nortebex.app.ui.info;

import android.util.Log;
import android.view.View;
import android.widget.Button;

import de.nortebex.app.R;
import de.nortebex.app.base.BaseActivity;
import de.nortebex.app.ble.BleScanner;
import de.nortebex.app.ble2.SwitchCallback;
import de.nortebex.app.ui.info.impressum.ImpressumActivity;
import de.nortebex.app.ui.info.license.LicenseActivity;

/**
 * Info screen showing the app version, with links to the impressum and the license and a lamp
 * reset button.
 */
public class InfoActivity extends BaseActivity {

    @Override
    protected boolean hasNoLogo() {
        return false;
    }

    @Override
    protected boolean hasNoBackButton() {
        return false;
    }

    @Override
    protected boolean hasNoInfoButton() {
        return false;
    }

    @Override
    protected int getTitleRes() {
        return R.string.info;
    }

    @Override
    protected int getIconRes() {
        return R.drawable.bg_e;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_info;
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        Button button = findViewById(R.id.app_version);
        // The version number is fixed in code and appended after the localized label and a space,
        // so it has to be edited here.
        button.setText(getString(R.string.app_version) + " 1.0.4");

        findViewById(R.id.impressum_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(ImpressumActivity.class);
            }
        });

        findViewById(R.id.license_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(LicenseActivity.class);
            }
        });

        findViewById(R.id.reset_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs from a single tap, and the result only goes to the log, so the screen shows
                // no sign of whether the reset worked.
                BleScanner.getInstance().getCurrentLamp().resetConfig(new SwitchCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (!result) Log.d(getClass().getSimpleName(), "Couldn't reset lamp.");
                    }
                });
            }
        });
    }
}
