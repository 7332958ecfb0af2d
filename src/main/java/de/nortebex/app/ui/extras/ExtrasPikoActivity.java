/*
 * Edits two settings of the connected Piko lamp: the low-voltage warning, set with a seek bar that
 * snaps to multiples of 100, and the low-start dimming switch. Both controls only change the
 * lamp's mode object here. The values are sent to the lamp with sendLevels when the screen
 * finishes.
 */
package de.nortebex.app.ui.extras;

import android.util.Log;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;

import de.nortebex.app.R;
import de.nortebex.app.ble.BleScanner;
import de.nortebex.app.ble2.PikoLight;
import de.nortebex.app.ble2.SwitchCallback;
import de.nortebex.app.base.BaseActivity;

public class ExtrasPikoActivity extends BaseActivity {

    private SeekBar batteryWarnBar;
    private Switch lowStartSwitch;
    private PikoLight device;

    /**
     * Progress is rounded to the nearest hundred while dragging and applied on release. For
     * example, 60 gives step 1, snaps to 100 and turns the low-voltage warning on; 40 gives step 0
     * and turns it off.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener
            = new SeekBar.OnSeekBarChangeListener() {
        int step;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            step = (int) Math.round(progress / 100.0);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekBar.setProgress(step * 100); // snap to the nearest step
            device.getMode().setLowVoltage(step == 1);
        }
    };

    @Override
    protected int getTitleRes() {
        return R.string.extras;
    }

    @Override
    protected int getIconRes() {
        return R.drawable.bg_d;
    }

    @Override
    public void finish() {
        super.finish();

        // Runs after super.finish(), so the screen is closing whatever the result. A failed write
        // is only logged.
        device.sendLevels(new SwitchCallback() {
            @Override
            public void onResult(boolean success) {
                if (!success)
                    Log.d(getClass().getSimpleName(),
                            "Couldn't write config to lamp.");
            }
        });
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_extras_piko;
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        batteryWarnBar = findViewById(R.id.battery_warn);
        batteryWarnBar.setOnSeekBarChangeListener(seekBarListener);
        // The cast requires the current lamp to be a PikoLight.
        device = (PikoLight) BleScanner.getInstance().getCurrentLamp();
        boolean bEnabledBatWarn = device.getMode().getLowVoltage();
        int startBatWarn;

        if (bEnabledBatWarn) startBatWarn = 100;
        else startBatWarn = 0;

        batteryWarnBar.setProgress(startBatWarn);

        lowStartSwitch = findViewById(R.id.low_start);
        lowStartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                device.getMode().setInitDimm(isChecked);
            }
        });

        // The listener is attached first, so this setChecked can trigger it and write the same
        // value back to the mode.
        lowStartSwitch.setChecked(device.getMode().getInitDimm());
    }
}
