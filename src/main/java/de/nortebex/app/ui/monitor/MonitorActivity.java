/*
 * Polls the current lamp every 3 seconds while the screen is shown. Each round formats the
 * temperature, the voltage and the power (charge times voltage) to one decimal, and maps the
 * signal level to three bands, each with its own icon. setupViews starts the loop by calling the
 * runnable directly, and onPause removes the pending round. The views are filled before the round
 * sends its empty command and RSSI read, so they show the values the lamp held before those
 * requests.
 */
package de.nortebex.app.ui.monitor;

import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;
import android.widget.TextView;

import de.nortebex.app.Nortebex;
import de.nortebex.app.R;
import de.nortebex.app.base.BaseActivity;
import de.nortebex.app.ble.BleScanner;
import de.nortebex.app.ble2.BleLamp;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class MonitorActivity extends BaseActivity {

    private TextView temperatureText;
    private TextView voltageText;
    private TextView signalText;
    private TextView powerText;

    private ImageView signalImage;
    private Handler handler;
    /**
     * Re-posts itself at the end of each round, so one post keeps the loop going until its
     * callbacks are removed.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            final BleLamp lamp = BleScanner.getInstance().getCurrentLamp();

            // Uses the default locale with exactly one decimal and HALF_UP rounding, so 3.25 is
            // shown as 3.3 and 12 as 12.0.
            final NumberFormat nf = DecimalFormat.getInstance();
            nf.setMaximumFractionDigits(1);
            nf.setMinimumFractionDigits(1);
            nf.setRoundingMode(RoundingMode.HALF_UP);

            final String temperature = nf.format(lamp.getTemperature());
            final String voltage = nf.format(lamp.getVoltage());
            // Power is the product of the lamp's charge and voltage; for example, 0.5 times 12.0
            // is shown as 6.0.
            final String power = nf.format(lamp.getCharge() * lamp.getVoltage());

            int signal = lamp.getSignalLevel();
            String tmpSignal = "";
            // Level 1 or below, negatives included, is WEAK; 2 to 3 is MEDIUM; 4 and above is
            // STRONG.
            if (signal <= 1) {
                tmpSignal = "WEAK";
            } else if (signal > 1 && signal <= 3) {
                tmpSignal = "MEDIUM";
            } else {
                tmpSignal = "STRONG";
            }
            final String signalStr = tmpSignal;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    temperatureText.setText(temperature);
                    voltageText.setText(voltage);
                    signalText.setText(signalStr);
                    powerText.setText(power);
                    // The icon is chosen by comparing the same band string that is shown in
                    // signalText.
                    if (signalStr.equals("WEAK")) {
                        signalImage.setImageDrawable(ContextCompat.getDrawable(Nortebex.getAppContext(), R.drawable.blue_status_low));
                    } else if (signalStr.equals("MEDIUM")) {
                        signalImage.setImageDrawable(ContextCompat.getDrawable(Nortebex.getAppContext(), R.drawable.blue_status_med));
                    } else {
                        signalImage.setImageDrawable(ContextCompat.getDrawable(Nortebex.getAppContext(), R.drawable.blue_status_strong));
                    }
                }
            });

            // Asks the lamp for fresh values, which the next round displays.
            lamp.sendEmptyCommand();
            lamp.readRssi();

            handler.postDelayed(this, 3000);
        }
    };

    @Override
    protected boolean hasNoInfoButton() {
        return false;
    }

    @Override
    protected int getTitleRes() {
        return R.string.state_monitor;
    }

    @Override
    protected int getIconRes() {
        return R.drawable.bg_c;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_monitor;
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        temperatureText = findViewById(R.id.txt_temp);
        voltageText = findViewById(R.id.txt_voltage);
        signalText = findViewById(R.id.txt_signal);
        powerText = findViewById(R.id.txt_power);
        signalImage = findViewById(R.id.img_signal);

        handler = Nortebex.getMainHandler();
        // The first round runs at once, in this call; after that it repeats every 3000 ms through
        // the handler.
        updateRunnable.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the queued round so polling stops when the screen leaves the foreground.
        handler.removeCallbacks(updateRunnable);
    }
}
