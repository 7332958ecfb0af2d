/*
 * ListView adapter over an ordered list of WilmaLight brightness levels. Each level is drawn
 * either as a special-mode row with five mutually exclusive toggle buttons or as a normal row with
 * a seek bar. A parallel list of title TextViews, indexed by position, lets the shared seek bar
 * listener rewrite a row's title as the bar moves. Each add, and each removal through a row's
 * close button, refreshes the ListView and passes the live list to the LevelsListener. getLevels
 * returns the adapter's own list, so a caller that changes it also changes what the adapter shows.
 */
package de.nortebex.app.ui.adjust;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.nortebex.app.R;
import de.nortebex.app.ble.BleScanner;
import de.nortebex.app.ble2.Lamp;
import de.nortebex.app.ble2.WilmaLight;

import java.util.ArrayList;
import java.util.List;

public class LevelsAdapter extends BaseAdapter {
    private Context context;
    /**
     * Ordered levels: a level's position in this list is its row position, and its LEVEL number
     * minus one.
     */
    private List<WilmaLight.BrightnessLevel> levels;
    /**
     * Title views indexed like levels. getView fills them, so an entry exists only for rows that
     * have already been drawn.
     */
    private List<TextView> levelTitles;
    private LevelsListener listener;

    public LevelsAdapter(Context context, LevelsListener listener) {
        this.context = context;
        this.listener = listener;
        this.levels = new ArrayList<>();
        this.levelTitles = new ArrayList<>();
    }

    /**
     * An off level is added only when keepIfOff is true; otherwise the call does nothing and
     * the listener is not told.
     */
    public void addLevel(WilmaLight.BrightnessLevel level, boolean keepIfOff) {
        if (keepIfOff || !level.isOff()) {
            this.levels.add(level);
            notifyDataSetChanged();
            if (listener != null) {
                listener.onLevelsChanged(this.levels);
            }
        }
    }

    public List<WilmaLight.BrightnessLevel> getLevels() {
        return this.levels;
    }

    /**
     * One listener is shared by every seek bar. The row it acts on comes from the bar's Integer
     * tag, which getView sets to the row position.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        // Last computed level. It is shared by all bars and kept across callbacks, so
        // onStopTrackingTouch can snap to the value picked in onProgressChanged.
        int level = 0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Maps progress to a level in steps of ten, with halves rounded up by Math.round:
            // progress 34 gives 3 and progress 35 gives 4.
            level = (int)Math.round(progress/10.0);
            final int position = ((Integer)seekBar.getTag()).intValue();
            WilmaLight.BrightnessLevel consideredLevel = levels.get(position);
            // fromUser is not checked, so the snap in onStopTrackingTouch re-enters here. It
            // passes an exact multiple of ten, which gives the same level.
            consideredLevel.setIndex(level);
            // Example: row 0 at level 3 shows "LEVEL 1 - " followed by the level's toString, a
            // dash and its lumens with "LM".
            levelTitles.get(position).setText("LEVEL " + (position+1) + " - " + consideredLevel.toString() + "-" + consideredLevel.getLumens() + "LM");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Snap the bar to the selected level
            seekBar.setProgress(level * 10);
        }
    };

    @Override
    public int getCount() {
        return levels.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        WilmaLight.BrightnessLevel consideredLevel = levels.get(position);
        View v;
        TextView titleText;
        if (consideredLevel.isSpecial()) {
            v = LayoutInflater.from(context).inflate(R.layout.list_element_special, viewGroup, false);

            // Each child of btn_layout must be a ToggleButton, or the cast throws. A click
            // unchecks every other button and checks the clicked one, so the row acts as a single
            // choice, and the matching SpecialMode code becomes the level's index.
            View.OnClickListener layoutOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearLayout btnLayout = v.findViewById(R.id.btn_layout);
                    for (int i = 0; i < btnLayout.getChildCount(); i++) {
                        ToggleButton btn = (ToggleButton)btnLayout.getChildAt(i);
                        if (btn != view) {
                            btn.setChecked(false);
                        } else {
                            // Checking the clicked button again matters because tapping a checked
                            // ToggleButton unchecks it.
                            btn.setChecked(true);
                            switch (btn.getId()) {
                                case R.id.btn_sos:
                                    consideredLevel.setIndex(WilmaLight.SpecialMode.SOS.getCode());
                                    break;
                                case R.id.btn_rvlr:
                                    consideredLevel.setIndex(WilmaLight.SpecialMode.FLASH.getCode());
                                    break;
                                case R.id.btn_alp_sos:
                                    consideredLevel.setIndex(WilmaLight.SpecialMode.ALPINE.getCode());
                                    break;
                                case R.id.btn_hyper:
                                    consideredLevel.setIndex(WilmaLight.SpecialMode.HYPER.getCode());
                                    break;
                                case R.id.btn_center:
                                    consideredLevel.setIndex(WilmaLight.SpecialMode.CENTER.getCode());
                                    break;
                            }
                        }
                    }
                }
            };

            ToggleButton sosBtn = v.findViewById(R.id.btn_sos);
            ToggleButton rvlrBtn = v.findViewById(R.id.btn_rvlr);
            ToggleButton alpSosBtn = v.findViewById(R.id.btn_alp_sos);
            ToggleButton hyperBtn = v.findViewById(R.id.btn_hyper);
            ToggleButton centerBtn = v.findViewById(R.id.btn_center);

            // The center button is hidden only for the Wilma lamp type and stays visible for other
            // types.
            if (BleScanner.getInstance().getCurrentLamp().getLampType() == Lamp.LampType.Wilma)
                centerBtn.setVisibility(View.GONE);

            sosBtn.setOnClickListener(layoutOnClickListener);
            rvlrBtn.setOnClickListener(layoutOnClickListener);
            alpSosBtn.setOnClickListener(layoutOnClickListener);
            hyperBtn.setOnClickListener(layoutOnClickListener);
            centerBtn.setOnClickListener(layoutOnClickListener);

            // The initial checks come from the stored index; an index that matches none of the
            // codes leaves all five buttons unchecked.
            sosBtn.setChecked(consideredLevel.getIndex() == WilmaLight.SpecialMode.SOS.getCode());
            rvlrBtn.setChecked(consideredLevel.getIndex() == WilmaLight.SpecialMode.FLASH.getCode());
            alpSosBtn.setChecked(consideredLevel.getIndex() == WilmaLight.SpecialMode.ALPINE.getCode());
            hyperBtn.setChecked(consideredLevel.getIndex() == WilmaLight.SpecialMode.HYPER.getCode());
            centerBtn.setChecked(consideredLevel.getIndex() == WilmaLight.SpecialMode.CENTER.getCode());

            titleText = v.findViewById(R.id.title);
            titleText.setText("LEVEL " + (position+1) + " - SPECIAL MODE");
        } else {
            v = LayoutInflater.from(context).inflate(R.layout.list_element_level, viewGroup, false);
            final SeekBar progressBar = v.findViewById(R.id.brightness);
            progressBar.setTag(Integer.valueOf(position));
            // Set before the listener is attached, so this initial progress does not rewrite the
            // index or title. Example: index 4 gives progress 40.
            progressBar.setProgress(consideredLevel.getIndex() * 10);
            progressBar.setOnSeekBarChangeListener(seekBarListener);
            titleText = v.findViewById(R.id.title);
            titleText.setText("LEVEL " + (position+1) + " - " + consideredLevel.toString() + "-" + consideredLevel.getLumens() + "LM");
        }

        // A redrawn row replaces its title view; a row drawn for the first time appends one.
        if (position < levelTitles.size()) {
            levelTitles.set(position, titleText);
        } else {
            levelTitles.add(titleText);
        }

        // position is captured when the row is drawn. Removing from both lists at that index keeps
        // titles aligned with levels, and notifyDataSetChanged redraws the rows so later ones get
        // new positions and tags.
        v.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                levels.remove(position);
                levelTitles.remove(position);
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onLevelsChanged(levels);
                }
            }
        });

        return v;
    }

    /**
     * Called with the live list after every add or removal, so the owner can react to its size.
     */
    public interface LevelsListener {
        void onLevelsChanged(List<WilmaLight.BrightnessLevel> levels);
    }
}
