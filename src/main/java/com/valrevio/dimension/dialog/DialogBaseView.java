/*
 * Base for the playback overlay dialogs, which are FrameLayouts inflated into themselves. It holds
 * the Player and Activity that callers inject after construction, and it declares the
 * type/show/hide contract that DialogManager and the player screen rely on.
 */
package com.valrevio.dimension.dialog;

import android.app.Activity;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;

import com.valrevio.dimension.player.Player;

public abstract class DialogBaseView extends FrameLayout {
	protected Context context;
	protected Activity activity = null;
	/**
	 * Null until setPlayer is called. Subclasses read it in show and in their click handlers.
	 */
	protected Player player;

	public DialogBaseView(Context  context) {
		// The view is built on a themed wrapper, while the context field keeps the context that
		// was passed in.
		super(new ContextThemeWrapper(context, android.R.style.Theme_Black_NoTitleBar), null, 0);
		this.context = context;
	}

	public abstract int getType();
	public abstract void show();
	public abstract void hide();

	public void setPlayer(Player player) {
		this.player = player;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
