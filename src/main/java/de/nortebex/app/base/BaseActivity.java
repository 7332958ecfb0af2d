/*
 * Base screen for the app's activities: it shows a shared layout with a title, info, back and exit
 * buttons and a connection label, then inflates each subclass's own layout into a content area.
 * Subclasses supply that layout through getLayoutRes and adjust the frame by overriding the
 * boolean and resource hooks, which setupViews reads once during onCreate. Opening another screen
 * and finishing use slide transitions in opposite directions.
 */
package de.nortebex.app.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import de.nortebex.app.R;
import de.nortebex.app.ble.BleScanner;
import de.nortebex.app.ui.connect.ConnectDevicesActivity;
import de.nortebex.app.ui.info.InfoActivity;

public abstract class BaseActivity extends Activity {

	/**
	 * Assigned in setupViews; updateConnectedText reads it, so setupViews must run first, as
	 * onCreate does.
	 */
	private TextView connectionLabel;

	protected abstract int getLayoutRes();

	protected void openActivity(Class activity) {
		startActivity(new Intent(this, activity));
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void finish() {
		super.finish();
		// Subclasses return false from hasExitAnimation to keep the default transition when
		// finishing.
		if (hasExitAnimation()) {
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	protected boolean hasExitAnimation() {
		return true;
	}

	protected boolean usesFrameLayout() {
		return false;
	}

	protected boolean hasNoInfoButton() {
		return false;
	}

	protected boolean hasNoBackButton() {
		return false;
	}

	protected boolean hasNoLogo() {
		return false;
	}

	protected int getIconRes() {
		return R.drawable.bg_b;
	}

	protected void updateConnectedText() {
		// Requires the scanner to already hold a current lamp, since its result is used directly.
		connectionLabel.setText("Connected to " + BleScanner.getInstance().getCurrentLamp().getLampName());
	}

	protected int getTitleRes() {
		return R.string.menu;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_double_action_bar);
		setupViews();
		updateConnectedText();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void setupViews() {
		TextView title = findViewById(R.id.title);
		ViewGroup contentHolder = findViewById(R.id.scrollView);
		ViewGroup frameLayout = findViewById(R.id.frame_layout);
		// Only one of the two containers stays visible, and the chosen one receives the subclass
		// layout inflated at the end.
		if (!usesFrameLayout()) {
			frameLayout.setVisibility(View.GONE);
		} else {
			contentHolder.setVisibility(View.GONE);
			contentHolder = frameLayout;
		}

		findViewById(R.id.bg_layout).setBackgroundResource(getIconRes());

		title.setText(getTitleRes());

		connectionLabel = findViewById(R.id.connected_to);

		findViewById(R.id.info_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openActivity(InfoActivity.class);
			}
		});

		findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.btn_exit).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Releases the scanner before returning to the device connection screen with the
				// backward slide pair, then closes this screen.
				BleScanner.getInstance().release();
				startActivity(new Intent(BaseActivity.this, ConnectDevicesActivity.class));
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				finish();
			}
		});

		if (hasNoInfoButton()) {
			findViewById(R.id.info_button).setVisibility(View.INVISIBLE);
		}

		if (hasNoBackButton()) {
			findViewById(R.id.back_button).setVisibility(View.INVISIBLE);
		}

		if (hasNoLogo()) {
			findViewById(R.id.logo).setVisibility(View.INVISIBLE);
		}

		getLayoutInflater().inflate(getLayoutRes(), contentHolder);
	}
}
