/*
 * Shows the current lamp's entries as a row of toggle buttons followed by an OFF button, and
 * drives the lamp from those buttons and from a brightness slider. onCreate registers a status
 * listener on the BleScanner singleton, adds a read callback and a state listener to the current
 * lamp, then asks the lamp for its config. onDestroy removes the listener and callbacks again. A
 * successful config read rebuilds the buttons, and each state report checks the button whose tag
 * equals the lamp's selected value and moves the slider to the lamp's percent. Slider changes are
 * throttled through a Handler, and listener results reach the views only through runOnUiThread.
 */
package de.nortebex.app.ui.home;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import de.nortebex.app.R;
import de.nortebex.app.base.BaseActivity;
import de.nortebex.app.ble.BleScanner;
import de.nortebex.app.ble2.BleLamp;
import de.nortebex.app.ble2.SwitchCallback;
import de.nortebex.app.ble2.Lamp.LabelValue;
import de.nortebex.app.ble2.Lamp.LampType;
import de.nortebex.app.ui.adjust.AdjustPikoActivity;
import de.nortebex.app.ui.adjust.AdjustWilmaActivity;
import de.nortebex.app.ui.extras.ExtrasPikoActivity;
import de.nortebex.app.ui.extras.ExtrasWilmaActivity;
import de.nortebex.app.ui.monitor.MonitorActivity;

import java.util.List;

public class HomeActivity extends BaseActivity {

    private RelativeLayout buttonLayout;
    private SeekBar brightnessBar;

    private Handler handler;

    /**
     * True from the moment dimRunnable is posted until it has run; while it is true, further
     * slider changes post nothing, so at most one brightness send is queued at a time.
     */
    private boolean dimPending;
    /**
     * Progress that was last posted or sent. onCreate sets it to -1 so the first user change
     * always differs and gets posted.
     */
    private int lastBrightness;

    /**
     * Set in refreshButtons as the layout width divided by the entry count plus one, so the entry
     * buttons and OFF share the row; 1000 px with 4 entries gives 200 px each.
     */
    private int buttonWidth;

    /**
     * Scanner status: true refreshes the connection text and rebuilds the buttons on the UI
     * thread, and false closes this screen.
     */
    private SwitchCallback lampDisconnectListener = new SwitchCallback() {
        @Override
        public void onResult(boolean result) {
            if (result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateConnectedText();
                        refreshButtons();
                    }
                });
            } else {
                Log.d(getClass().getSimpleName(), "Lamp disconnected.");
                finish();
            }
        }
    };

    /**
     * Rebuilds the buttons after a successful config read. On failure it only logs, so the
     * existing buttons stay as they are.
     */
    private SwitchCallback configReadListener = new SwitchCallback() {
        @Override
        public void onResult(boolean result) {
            if (result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshButtons();
                    }
                });
            } else {
                Log.d(getClass().getSimpleName(), "Error when requesting configuration.");
            }
        }
    };

    /**
     * Runs on every lamp state report, whatever the result, and syncs the buttons and the slider
     * to the lamp.
     */
    private SwitchCallback lampStateListener = new SwitchCallback() {
        @Override
        public void onResult(boolean result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToggleButton activeButton = null;
                    int selected = BleScanner.getInstance().getCurrentLamp().getSelected();
                    for (int i = 0; i < buttonLayout.getChildCount(); i++) {
                        ToggleButton tb = (ToggleButton) buttonLayout.getChildAt(i);
                        // Tags are the Integers set in createRemoteButton. The OFF button carries
                        // -1, so it is checked only when getSelected returns -1.
                        if ((Integer) tb.getTag() == selected) {
                            tb.setChecked(true);
                            activeButton = tb;
                            updateButtonAppearance(tb);
                        } else {
                            tb.setChecked(false);
                            updateButtonAppearance(tb);
                        }
                    }
                    // Bring selected button to the front.
                    if (activeButton != null) {
                        activeButton.bringToFront();
                    }
                    // setProgress reports fromUser as false, and onProgressChanged ignores that,
                    // so syncing the slider does not send a brightness command back to the lamp.
                    brightnessBar.setProgress(BleScanner.getInstance().getCurrentLamp().getPercent());
                }
            });
        }
    };

    /**
     * Reads the slider when it runs, not when it was posted, so the last position reached within
     * the 150 ms window is sent. For example, a drag to 40 posts it, a move to 55 before it runs
     * is skipped, and 55 is then sent.
     */
    private Runnable dimRunnable = new Runnable() {
        @Override
        public void run() {
            BleScanner.getInstance().getCurrentLamp().sendBrightness(brightnessBar.getProgress(), new SwitchCallback() {
                @Override
                public void onResult(boolean result) {
                    if (!result) Log.d(getClass().getSimpleName(), "Couldn't dim light (slider)");
                }
            });
            // Cleared so the next user change can post again.
            dimPending = false;
            lastBrightness = brightnessBar.getProgress();
        }
    };

    /**
     * Tag -1 is the OFF button and sends the clear command. Tags of 0 and above are entry indices
     * passed to switchToLevel. The clicked button is checked at once, without waiting for the
     * lamp to confirm.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int id = (Integer) v.getTag();
            BleLamp lamp = BleScanner.getInstance().getCurrentLamp();
            if (id < 0) {
                lamp.sendClearCommand(new SwitchCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (!result) Log.e(getClass().getSimpleName(), "Couldn't switch off light.");
                    }
                });
            } else {
                lamp.switchToLevel(id, new SwitchCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (!result) Log.e(getClass().getSimpleName(), "Couldn't set light config.");
                    }
                });
            }
            // Raised for the same reason as in lampStateListener: the clicked button is about to
            // grow to 110%.
            v.bringToFront();
            // Unchecks every other button, OFF included, and animates each one so its scale
            // follows its new checked state.
            for (int i = 0; i < buttonLayout.getChildCount(); i++) {
                ToggleButton tb = (ToggleButton) buttonLayout.getChildAt(i);
                if ((Integer) tb.getTag() == id) {
                    tb.setChecked(true);
                } else {
                    tb.setChecked(false);
                }
                updateButtonAppearance(tb);
            }
        }
    };

    @Override
    protected boolean hasNoBackButton() {
        return true;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_home;
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        buttonLayout = findViewById(R.id.button_layout);
        brightnessBar = findViewById(R.id.brightness);
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skips programmatic changes such as the sync in lampStateListener.
                if (!fromUser) return;

                // With nothing pending and a new value, the send is posted 150 ms later; changes
                // made during that wait are caught by dimRunnable reading the current progress.
                if (!dimPending && lastBrightness != progress) {
                    handler.postDelayed(dimRunnable, 150);
                    dimPending = true;
                    lastBrightness = progress;
                }
            }

            // Touching the slider unchecks every button, OFF included, and animates each back to
            // normal scale.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // clear selected buttons.
                for (int i = 0; i < buttonLayout.getChildCount(); i++) {
                    ToggleButton tb = (ToggleButton) buttonLayout.getChildAt(i);
                    tb.setChecked(false);
                    updateButtonAppearance(tb);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        findViewById(R.id.button_adjust).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Piko lamps open the Piko screen; any other lamp type opens the Wilma screen.
                if (BleScanner.getInstance().getCurrentLamp().getLampType() == LampType.Piko) {
                    openActivity(AdjustPikoActivity.class);
                } else {
                    openActivity(AdjustWilmaActivity.class);
                }
            }
        });

        findViewById(R.id.button_extras).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (BleScanner.getInstance().getCurrentLamp().getLampType() == LampType.Piko) {
                    openActivity(ExtrasPikoActivity.class);
                } else {
                    openActivity(ExtrasWilmaActivity.class);
                }
            }
        });

        findViewById(R.id.button_monitor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(MonitorActivity.class);
            }
        });
    }

    @Override
    protected boolean usesFrameLayout() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread, so dimRunnable runs where it can read the slider.
        handler = new Handler();
        dimPending = false;
        lastBrightness = -1;

        // Listeners are registered before requestConfigRead, so the read result reaches
        // configReadListener.
        BleScanner.getInstance().setStatusListener(lampDisconnectListener);
        BleScanner.getInstance().getCurrentLamp().addReadCallback(configReadListener);
        BleScanner.getInstance().getCurrentLamp().addListener(lampStateListener);
        BleScanner.getInstance().getCurrentLamp().requestConfigRead();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the status listener set in onCreate and removes this screen's callbacks from the
        // lamp.
        BleScanner.getInstance().setStatusListener(null);
        BleScanner.getInstance().getCurrentLamp().removeReadCallback(configReadListener);
        BleScanner.getInstance().getCurrentLamp().removeListener(lampStateListener);
    }

    /**
     * Called after every setChecked: checked buttons animate to 110% scale over 100 ms, and
     * unchecked ones animate back to 100%.
     */
    private void updateButtonAppearance(ToggleButton tb) {
        if (tb.isChecked()) {
            ObjectAnimator.ofFloat(tb, "scaleX", 1.1f).setDuration(100).start();
            ObjectAnimator
                    .ofFloat(tb, "scaleY", 1.1f)
                    .setDuration(100)
                    .start();
        } else {
            ObjectAnimator.ofFloat(tb, "scaleX", 1f).setDuration(100).start();
            ObjectAnimator
                    .ofFloat(tb, "scaleY", 1f)
                    .setDuration(100)
                    .start();
        }
    }

    private void addRemoteButton(String title, int id) {
        final ToggleButton button = createRemoteButton(title, id);
        // Entry buttons start unchecked; the next state report or click sets the real selection.
        button.setChecked(false);
        button.setOnClickListener(buttonClickListener);
    }

    private ToggleButton createRemoteButton(String title, int id) {
        // With buttonLayout as root, inflate attaches the new view and returns buttonLayout
        // itself, so the new button is its last child.
        ViewGroup btn = (ViewGroup) getLayoutInflater().inflate(R.layout.button_remote, buttonLayout);
        final ToggleButton button = (ToggleButton) btn.getChildAt(buttonLayout.getChildCount() - 1);

        // A generated id is needed because the next button is placed with RIGHT_OF against it.
        button.setId(View.generateViewId());
        button.setTag(id);
        button.setTextOn(title);
        button.setTextOff(title);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
        // The params are RelativeLayout.LayoutParams because the button was attached to a
        // RelativeLayout.
        params.width = buttonWidth;

        // First button aligns left, every further one goes right of the previous one.
        if (buttonLayout.getChildCount() == 1) {
            params.addRule(RelativeLayout.ALIGN_LEFT);
        } else {
            // The new button is at childCount - 1, so childCount - 2 is the one before it; the
            // third button, with count 3, goes right of child 1.
            params.addRule(RelativeLayout.RIGHT_OF, buttonLayout.getChildAt(buttonLayout.getChildCount() - 2).getId());
        }
        return button;
    }

    private void addOffButton() {
        // OFF uses tag -1, which onClick maps to sendClearCommand. It starts checked until a state
        // report says otherwise.
        ToggleButton button = createRemoteButton("OFF", -1);
        button.setTextColor(getResources().getColor(R.color.nortebex_blue));
        button.setChecked(true);
        button.setBackgroundResource(R.drawable.selector_remote_button_white);
        button.setOnClickListener(buttonClickListener);
        updateButtonAppearance(button);
    }

    private void refreshButtons() {
        // The list is rebuilt from scratch each time: removeAllViews clears the old buttons before
        // the width is computed from the new entry count.
        List<LabelValue> values = BleScanner.getInstance().getCurrentLamp().getEntries();
        buttonLayout.removeAllViews();

        // The 1d forces double division; with no entries the count is 1, and OFF gets the full
        // width.
        buttonWidth = (int) (buttonLayout.getWidth() / (values.size() + 1d));

        for (int i = 0; i < values.size(); i++) {
            // The tag is the entry's index in getEntries, which switchToLevel and getSelected are
            // compared against.
            addRemoteButton(values.get(i).getLabel(), i);
        }
        // Added last, so OFF sits at the right end of the row.
        addOffButton();
    }
}
