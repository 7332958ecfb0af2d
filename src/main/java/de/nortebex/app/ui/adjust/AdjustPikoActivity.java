/*
 * Screen for choosing one PikoLight step from five toggle buttons. setupViews takes the current
 * lamp from BleScanner, casts it to PikoLight, wires every button to one shared click listener and
 * checks the button that matches the lamp's step. Each click sets the step on the controller and
 * then reads the step back into all toggles. The chosen step is sent to the lamp only in finish,
 * and a failed send is only logged.
 */
package de.nortebex.app.ui.adjust;

import android.util.Log;
import android.view.View;
import android.widget.ToggleButton;

import de.nortebex.app.R;
import de.nortebex.app.base.BaseActivity;
import de.nortebex.app.ble.BleScanner;
import de.nortebex.app.ble.ModeConfig;
import de.nortebex.app.ble2.PikoLight;
import de.nortebex.app.ble2.SwitchCallback;

public class AdjustPikoActivity extends BaseActivity {
    private ToggleButton step2Button;
    private ToggleButton step3Button;
    private ToggleButton step4Button;
    private ToggleButton bikeFlashButton;
    private ToggleButton step3EcoButton;
    /**
     * Assigned in setupViews. The cast throws ClassCastException if the current lamp is of another
     * type.
     */
    PikoLight controller;

    /**
     * Checks each toggle from controller.getStep() rather than from the click. A toggle the user
     * unchecks by tapping it again is therefore checked again, because the step has not changed.
     */
    private void updateToggles() {
        step2Button.setChecked(controller.getStep() == ModeConfig.Step.Step2);
        step3Button.setChecked(controller.getStep() == ModeConfig.Step.Step3);
        step4Button.setChecked(controller.getStep() == ModeConfig.Step.Step4);
        bikeFlashButton.setChecked(controller.getStep() == ModeConfig.Step.Step2BikeFlash);
        step3EcoButton.setChecked(controller.getStep() == ModeConfig.Step.Step3Eco);
    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An id not listed here leaves the step unchanged but still refreshes the toggles.
            switch (view.getId()) {
                case R.id.btn_step_2:
                    controller.setStep(ModeConfig.Step.Step2);
                    break;
                case R.id.btn_step_3:
                    controller.setStep(ModeConfig.Step.Step3);
                    break;
                case R.id.btn_step_4:
                    controller.setStep(ModeConfig.Step.Step4);
                    break;
                case R.id.btn_step_3_rvlr:
                    controller.setStep(ModeConfig.Step.Step2BikeFlash);
                    break;
                case R.id.btn_step_3_eco:
                    controller.setStep(ModeConfig.Step.Step3Eco);
                    break;
            }
            updateToggles();
        }
    };

    @Override
    protected int getTitleRes() {
        return R.string.adjust_levels;
    }

    @Override
    protected int getIconRes() {
        return R.drawable.bg_b;
    }

    @Override
    public void finish() {
        // The screen closes first. The send follows, and its result comes back through the
        // callback, which only logs a failure.
        super.finish();

        controller.sendLevels(new SwitchCallback() {
            @Override
            public void onResult(boolean opSuccessful) {
                if (!opSuccessful) {
                    Log.d(getClass().getSimpleName(), "Couldn't write config to lamp.");
                }
            }
        });
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_adjust_levels_piko;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        controller = (PikoLight) BleScanner.getInstance().getCurrentLamp();

        step2Button = findViewById(R.id.btn_step_2);
        step3Button = findViewById(R.id.btn_step_3);
        step4Button = findViewById(R.id.btn_step_4);
        bikeFlashButton = findViewById(R.id.btn_step_3_rvlr);
        step3EcoButton = findViewById(R.id.btn_step_3_eco);

        step2Button.setOnClickListener(buttonClickListener);
        step3Button.setOnClickListener(buttonClickListener);
        step4Button.setOnClickListener(buttonClickListener);
        bikeFlashButton.setOnClickListener(buttonClickListener);
        step3EcoButton.setOnClickListener(buttonClickListener);

        // Initial sync, so the lamp's current step is shown as checked before any click.
        updateToggles();
    }
}
