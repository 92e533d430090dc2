/*
 * Playback menu overlay that lists the entries of the playback_menu string array. A tapped row's
 * position is reported to the host activity through MenuSelectListener.onItemSelected.
 */
package com.valrevio.dimension.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.valrevio.dimension.R;

public class PlaybackOptionsDialog extends DialogBaseView implements AdapterView.OnItemClickListener {
	private ListView menuList = null;
	private MenuSelectListener menuListener = null;

	public PlaybackOptionsDialog(Context  context) {
		super(context);
		initViews();

	}

	private void initViews() {
		View aRootView = FrameLayout.inflate(getContext(), R.layout.dialog_playback_options, this);

		menuList = aRootView.findViewById(R.id.lstMenuOptions);
		menuList.setOnItemClickListener(this);
		
		String [] menu = getResources().getStringArray(R.array.playback_menu);
		
		menuList.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.text_view_single_item_not_clickable, menu){});
		setVisibility(GONE);
	}

	@Override
	public int getType() {
		return 7;
	}

	@Override
	public void hide() {
		if (this.getVisibility() != View.GONE) {	
			setVisibility(GONE);
		}
	}

	@Override
	public void setActivity(Activity activity)
	{
		this.activity = activity;
		if (activity instanceof MenuSelectListener)
		{
			menuListener = (MenuSelectListener)activity;
		}
	}

	@Override
	public void show() {
		if (this.getVisibility() != View.VISIBLE) {
			this.setVisibility(VISIBLE);
		}
		this.bringToFront();
		menuList.requestFocus();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
		if (menuListener != null) {
			menuListener.onItemSelected(position);
		}
	}
}
