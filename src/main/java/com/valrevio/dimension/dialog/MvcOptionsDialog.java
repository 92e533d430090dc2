/*
 * Overlay with two radio grids that pick the MVC input and output modes. The grids are inflated on
 * the first show and checked from VideoLauncher's stored values. Each change is sent to the player
 * and saved back into VideoLauncher.
 */
package com.valrevio.dimension.dialog;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.valrevio.dimension.R;
import com.valrevio.dimension.common.VideoLauncher;
import com.valrevio.dimension.widget.AVRadioGridGroup;

public class MvcOptionsDialog extends DialogBaseView {
	private AVRadioGridGroup inputGroup;
	private AVRadioGridGroup outputGroup;
	private boolean initialized = false;

	/**
	 * Inflation waits until the first show, which reads the current MVC input and output from
	 * VideoLauncher.
	 */
	public MvcOptionsDialog(Context context) {
		super(context);
		this.setVisibility(View.GONE);
		initialized = false;
	}

	private void initViews() {
		View view = FrameLayout.inflate(getContext(), R.layout.dialog_mvc_options_new, this);
		inputGroup = view.findViewById(R.id.rdGroupInput);
		outputGroup = view.findViewById(R.id.rdGroupOutput);
		// Initial checks are applied before the listeners are attached, so restoring the saved
		// values does not reach them.
		inputGroup.checkByTag(VideoLauncher.getInstance().getMvcInput());
		outputGroup.checkByTag(VideoLauncher.getInstance().getMvcOutput());

		inputGroup.setOnCheckedChangeListener(new AVRadioGridGroup.OnCheckedIdChangeListener() {

			@Override
			public void onCheckedIdChanged(AVRadioGridGroup group, int checkedId) {
				// The checked id is the value sent to the player and stored, so the radio ids must
				// be valid MVC mode values.
				player.SetMVCInput(checkedId);
				VideoLauncher.getInstance().setMvcInput(checkedId);
			}
		});

		outputGroup.setOnCheckedChangeListener(new AVRadioGridGroup.OnCheckedIdChangeListener() {

			@Override
			public void onCheckedIdChanged(AVRadioGridGroup group, int checkedId) {
				player.SetMVCOutput(checkedId);
				VideoLauncher.getInstance().setMvcOutput(checkedId);
			}
		});

	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public void hide() {
		if (this.getVisibility() != View.GONE) {
			setVisibility(GONE);
		}
	}

	@Override
	public void show() {
		// The player must be set before a choice is made, because the listeners call it at that
		// time.
		if (!initialized) {
			initViews();
			initialized = true;
		}
		if (this.getVisibility() != View.VISIBLE) {
			this.setVisibility(VISIBLE);
		}
		this.bringToFront();
		inputGroup.requestFocus();
	}
}
