/*
 * Edits settings of the connected Wilma-family lamp: the battery warning level, a plain brightness
 * level and a set of special modes. The special modes are picked from a row of toggle buttons that
 * behave like a radio group. Every change only updates the WilmaLight object. finish sends all of
 * it to the lamp with sendLevels. setupViews reads the lamp's current values to set the initial
 * state of each control.
 */
package de.nortebex.app.ui.extras;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.nortebex.app.R;
import de.nortebex.app.ble.BleScanner;
import de.nortebex.app.ble2.Lamp;
import de.nortebex.app.ble2.SwitchCallback;
import de.nortebex.app.ble2.WilmaLight;
import de.nortebex.app.base.BaseActivity;

public class ExtrasWilmaActivity extends BaseActivity {

    private LinearLayout buttonLayout;
    private SeekBar batteryWarnBar;
    private SeekBar specialFunctionBar;
    private TextView specialFunctionText;
    private WilmaLight wilmaDevice;

    /**
     * Snaps to multiples of 25 on release. For example, progress 60 gives round(2.4) = 2, snaps to
     * 50 and sets WarnLevels(2).
     */
    private SeekBar.OnSeekBarChangeListener batteryWarnListener
            = new SeekBar.OnSeekBarChangeListener() {
        int step;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            step = (int) Math.round(progress / 25.0);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekBar.setProgress(step * 25); // snap to the nearest step
            wilmaDevice.setWarnLevels(wilmaDevice.new WarnLevels(step));
        }
    };

    /**
     * Snaps to multiples of 10. For example, progress 47 gives round(4.7) = 5. The label is
     * updated during the drag, but the brightness is set only on release, with level 5 and the bar
     * moved to 50.
     */
    private SeekBar.OnSeekBarChangeListener specialFunctionListener
            = new SeekBar.OnSeekBarChangeListener() {

        int step;
        WilmaLight.BrightnessLevel level;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            step = (int) Math.round(progress / 10.0);
            level = wilmaDevice.new BrightnessLevel(step);
            specialFunctionText.setText("LEVEL " + level.toString() + "-"
                    + level.getLumens() + "LM");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            specialFunctionBar.setProgress(step * 10); // snap to the nearest step
            wilmaDevice.setBrightness(wilmaDevice.new BrightnessLevel(step));
        }
    };

    /**
     * Checks the clicked button and unchecks all the others. A special-mode button also sets the
     * matching special brightness. The level button matches no case, so it changes no brightness
     * and only enables the seek bar.
     */
    private void selectMode(View button) {
        for (int i = 0; i < buttonLayout.getChildCount(); i++) {
            // Every child of buttonLayout is cast, so all of them must be ToggleButtons.
            ToggleButton btn = (ToggleButton) buttonLayout.getChildAt(i);

            if (button == btn) {
                btn.setChecked(true);

                switch (btn.getId()) {
                    case R.id.btn_sos: {
                        wilmaDevice.setBrightness(wilmaDevice.new
                                BrightnessLevel(WilmaLight.SpecialMode.SOS));
                    }

                    break;

                    case R.id.btn_rvlr: {
                        wilmaDevice.setBrightness(wilmaDevice.new
                                BrightnessLevel(WilmaLight.SpecialMode.FLASH));
                    }

                    break;

                    case R.id.btn_alp_sos: {
                        wilmaDevice.setBrightness(wilmaDevice.new
                                BrightnessLevel(WilmaLight.SpecialMode.ALPINE));
                    }

                    break;

                    case R.id.btn_hyper: {
                        wilmaDevice.setBrightness(wilmaDevice.new
                                BrightnessLevel(WilmaLight.SpecialMode.HYPER));
                    }

                    break;

                    case R.id.btn_center: {
                        wilmaDevice.setBrightness(wilmaDevice.new
                                BrightnessLevel(WilmaLight.SpecialMode.CENTER));
                    }

                    break;

                    default: break;
                }

            } else {
                btn.setChecked(false);
            }

            // Depends only on the clicked button, so every pass of the loop gives the same result.
            // Only btn_level enables the bar and shows its label.
            if (button.getId() == R.id.btn_level) {
                findViewById(R.id.special_function_seek_bar).setEnabled(true);
                findViewById(R.id.special_function_seek_bar_text).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.special_function_seek_bar).setEnabled(false);
                findViewById(R.id.special_function_seek_bar_text).setVisibility(View.INVISIBLE);
            }
        }
    }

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

        // Same as in the Piko screen: sent after super.finish(), and a failure is only logged.
        wilmaDevice.sendLevels(new SwitchCallback() {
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
        return R.layout.activity_extras_wilma;
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        buttonLayout = findViewById(R.id.btn_layout);
        batteryWarnBar = findViewById(R.id.battery_warn);
        specialFunctionBar = findViewById(R.id.special_function_seek_bar);
        specialFunctionText = findViewById(R.id.special_function_seek_bar_text);
        specialFunctionBar.setOnSeekBarChangeListener(specialFunctionListener);
        batteryWarnBar.setOnSeekBarChangeListener(batteryWarnListener);

        // Routes a click on any child of the button row to selectMode.
        for (int i = 0; i < buttonLayout.getChildCount(); i++) {
            buttonLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectMode(view);
                }
            });
        }

        // The cast requires the current lamp to be a WilmaLight.
        wilmaDevice = (WilmaLight) BleScanner.getInstance().getCurrentLamp();

        // The inverse of the listener's step mapping. For example, warn index 3 becomes progress
        // 75.
        int startBatWarn = wilmaDevice.getWarnLevels().getIndex() * 25;
        batteryWarnBar.setProgress(startBatWarn);

        ToggleButton btnSos = buttonLayout.findViewById(R.id.btn_sos);
        ToggleButton btnRvlr = buttonLayout.findViewById(R.id.btn_rvlr);
        ToggleButton btnAlpSos = buttonLayout.findViewById(R.id.btn_alp_sos);
        ToggleButton btnHyper = buttonLayout.findViewById(R.id.btn_hyper);
        ToggleButton btnCenter = buttonLayout.findViewById(R.id.btn_center);

        // The CENTER mode button is hidden when the lamp type is Wilma.
        if (wilmaDevice.getLampType() == Lamp.LampType.Wilma)
            btnCenter.setVisibility(View.GONE);

        // In a special mode, the brightness index is the mode's code. The button whose code
        // matches is checked, and the level bar stays disabled.
        if (wilmaDevice.getBrightness().isSpecial()) {
            int mode = wilmaDevice.getBrightness().getIndex();

            btnSos.setChecked(mode == WilmaLight.SpecialMode.SOS.getCode());
            btnRvlr.setChecked(mode == WilmaLight.SpecialMode.FLASH.getCode());
            btnAlpSos.setChecked(mode == WilmaLight.SpecialMode.ALPINE.getCode());
            btnHyper.setChecked(mode == WilmaLight.SpecialMode.HYPER.getCode());
            btnCenter.setChecked(mode == WilmaLight.SpecialMode.CENTER.getCode());

            specialFunctionBar.setEnabled(false);

        } else {
            // Goes through selectMode so that every special button is unchecked and the label is
            // shown. setProgress then moves the bar, and if the value changes, onProgressChanged
            // refreshes the label.
            selectMode(buttonLayout.findViewById(R.id.btn_level));
            specialFunctionBar.setEnabled(true);
            specialFunctionBar.setProgress(wilmaDevice.getBrightness().getIndex() * 10);
        }
    }
}
