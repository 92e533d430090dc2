/*
 * Yes/cancel prompt whose message and button actions are supplied by the caller. The buttons do
 * nothing beyond the listeners set on them, so hiding the dialog is up to those listeners.
 */
package com.valrevio.dimension.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrevio.dimension.R;

public class MessageBoxDialog extends DialogBaseView {
	private TextView messageText;
	private Button yesButton;
	private Button cancelButton;

	public MessageBoxDialog(Context  context) {
		super(context);
		initViews();

	}

	private void initViews() {
		View view = FrameLayout.inflate(getContext(), R.layout.dialog_message_box, this);
		yesButton = view.findViewById(R.id.btn_yes);
		cancelButton = view.findViewById(R.id.btn_cancel);
		messageText = view.findViewById(R.id.txt_msg);
		setVisibility(GONE);
	}

	@Override
	public int getType() {
		return 11;
	}

	@Override
	public void hide() {
		// Only a VISIBLE dialog is hidden. An INVISIBLE one stays as it is.
		if (this.getVisibility() == VISIBLE) {
			setVisibility(GONE);
		}
	}

	@Override
	public void show() {
		// Focus moves to the yes button only when the dialog changes to visible.
		if (this.getVisibility() != View.VISIBLE) {
			this.setVisibility(VISIBLE);
			this.yesButton.requestFocus();
		}
	}

	public void setMessage(String msg) {
		this.messageText.setText(msg);
	}

	public void setOnNegativeClickListener(View.OnClickListener listener) {
		cancelButton.setOnClickListener(listener);
	}

	public void setOnPositiveClickListener(View.OnClickListener listener) {
		yesButton.setOnClickListener(listener);
	}
}
