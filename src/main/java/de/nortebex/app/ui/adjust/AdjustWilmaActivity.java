/*
 * Screen for editing a WilmaLight's brightness levels in a ListView backed by a LevelsAdapter.
 * setupViews loads the lamp's levels into the adapter, dropping any that report off. It also wires
 * two buttons that append either a default level or a FLASH special level. The activity listens to
 * adapter changes and disables both add buttons once four levels exist. On finish, the edited list
 * is padded to four with default levels, stored on the lamp and sent, and a failed send is only
 * logged.
 */
package de.nortebex.app.ui.adjust;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import de.nortebex.app.R;
import de.nortebex.app.base.BaseActivity;
import de.nortebex.app.ble.BleScanner;
import de.nortebex.app.ble2.SwitchCallback;
import de.nortebex.app.ble2.WilmaLight;

import java.util.List;

public class AdjustWilmaActivity extends BaseActivity implements LevelsAdapter.LevelsListener {

    private LevelsAdapter levelsAdapter;
    private Button addSpecialButton;
    private Button addLevelButton;

    @Override
    protected boolean usesFrameLayout() {
        return true;
    }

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
        super.finish();
        WilmaLight lamp = (WilmaLight) BleScanner.getInstance().getCurrentLamp();
        // This is the adapter's own list, so the padding below also adds to it.
        List<WilmaLight.BrightnessLevel> levels = levelsAdapter.getLevels();
        // Fill up to four levels with default ones
        while (levels.size() < 4) {
            // Example: with 2 levels left in the list, two default BrightnessLevel objects are
            // appended, giving 4.
            levels.add(lamp.new BrightnessLevel());
        }
        lamp.setBrightnessLevels(levels);
        lamp.sendLevels(new SwitchCallback() {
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
        return R.layout.activity_adjust_levels_wilma;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        levelsAdapter = new LevelsAdapter(this, this);
        final ListView levelsList = findViewById(R.id.levelsList);
        levelsList.setAdapter(levelsAdapter);

        addLevelButton = findViewById(R.id.button_add_level);
        addSpecialButton = findViewById(R.id.button_add_special);
        addLevelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WilmaLight lamp = (WilmaLight) BleScanner.getInstance().getCurrentLamp();
                WilmaLight.BrightnessLevel level = lamp.new BrightnessLevel();
                // true keeps the new level even if it reports off, unlike the initial load below,
                // which passes false.
                levelsAdapter.addLevel(level, true);
            }
        });
        addSpecialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WilmaLight lamp = (WilmaLight) BleScanner.getInstance().getCurrentLamp();
                WilmaLight.BrightnessLevel level = lamp.new BrightnessLevel(WilmaLight.SpecialMode.FLASH);
                levelsAdapter.addLevel(level, true);
            }
        });

        // Runs after both buttons are assigned, because each added level calls onLevelsChanged,
        // which enables or disables them.
        WilmaLight lamp = (WilmaLight) BleScanner.getInstance().getCurrentLamp();
        List<WilmaLight.BrightnessLevel> levels = lamp.getBrightnessLevels();
        for (WilmaLight.BrightnessLevel level : levels) {
            levelsAdapter.addLevel(level, false);
        }
    }

    @Override
    public void onLevelsChanged(List<WilmaLight.BrightnessLevel> levels) {
        // Example: adding a fourth level makes levelsFull true and disables both buttons; removing
        // one level re-enables them.
        boolean levelsFull = levels.size() >= 4;
        addLevelButton.setEnabled(!levelsFull);
        addSpecialButton.setEnabled(!levelsFull);
    }
}
