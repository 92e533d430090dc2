/*
 * Callback for a selection in a menu dialog: either an item index or a chosen path.
 */
package com.valrevio.dimension.dialog;

public interface MenuSelectListener {
	void onItemSelected(int menuIndex);

	void onPathSelected(String path);
}
