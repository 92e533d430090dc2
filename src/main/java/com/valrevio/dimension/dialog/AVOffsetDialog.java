/*
 * Overlay that lets the user change the audio/video sync offset, either by typing a number or with
 * plus and minus buttons that step it by 100. Each change is sent to the player through
 * SetAVOffset. The text field is filled from the player on the first show only, so setPlayer must
 * be called before then.
 */
package com.valrevio.dimension.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrevio.dimension.R;
import com.valrevio.dimension.log.Logger;

public class AVOffsetDialog extends DialogBaseView implements TextView.OnEditorActionListener, View.OnClickListener{
    private static String TAG = "AV/DialogAVOffset";
    private TextView offsetText;
    private boolean initialized = false;

    public AVOffsetDialog(Context context) {
		super(context);
		initViews();
	}

    /**
     * Any text that does not parse gives 0. For example "" or "abc" gives 0, so pressing plus then
     * sets 100.
     */
    private long parseOffset(TextView offsetTextView) {
        long offset = 0;
        String textValue = "";
        try {
            textValue = offsetTextView.getText().toString();
            offset = Long.valueOf(textValue);
        } catch (Throwable e) {}

        return offset;
    }

    private void initViews() {
        FrameLayout.inflate(getContext(), R.layout.dialog_av_offset, this);

        offsetText = findViewById(R.id.edtAudioSync);
        offsetText.setOnEditorActionListener(this);
        (findViewById(R.id.btnAVMinus)).setOnClickListener(this);
        (findViewById(R.id.btnAVPlus)).setOnClickListener(this);

        setVisibility(View.GONE);
    }

    private void setOffsetText(TextView textView, long offset) {
        textView.setText(String.valueOf(offset));
    }

    @Override
    public int getType() {
        // Matches case 3 in DialogManager.getDialog.
        return 3;
    }

    @Override
    public void hide() {
        if (getVisibility() != View.GONE) {
            setVisibility(GONE);
            Logger.log(0, TAG, "Hiding AVOffset");
        }
        clearFocus();
    }

    @Override
    public void show() {
        // The player's offset is read only on the first show. Later shows keep whatever the field
        // holds.
        if (!initialized) {
            initialized = true;
            offsetText.setText(String.valueOf(player.GetAVOffset()));
        }
        if (this.getVisibility() != View.VISIBLE) {
            this.setVisibility(VISIBLE);
            this.bringToFront();
            Logger.log(0, TAG, "Showing AVOffset");
        }
    }

    /**
     * The step is applied to the field's current text, not to the player's value. For example
     * "250" plus gives 350, minus gives 150. The player is set first and the field is updated
     * after.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        long offset = 0;
        switch (id) {
            case R.id.btnAVPlus:
                offset = parseOffset(offsetText) + 100;
                break;
            case R.id.btnAVMinus:
                offset = parseOffset(offsetText) - 100;
                break;
            default:
                return;
        }
        player.SetAVOffset(offset);
        setOffsetText(offsetText, offset);
    }

    @Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
    	long parsedValue;
        boolean handled = true;
        // Other editor actions return false, so the default handling of the key goes ahead.
        if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_GO) {
            Logger.log(1, TAG, "Action ID:" + actionId);
            handled = false;
        } else {
            // Any view other than edtAudioSync is treated as a subtitle offset field. Only
            // edtAudioSync registers this listener here.
            long currValue = view.getId() != R.id.edtAudioSync ? player.GetSubOffset() : player.GetAVOffset();
            try {
                parsedValue = Long.parseLong(view.getText().toString());
                // The player is called only when the typed value differs from its current one.
                // Text that does not parse is logged, and the action still counts as handled.
                if (currValue != parsedValue) {
                    if (view.getId() != R.id.edtAudioSync) {
                        player.SetSubOffset(parsedValue);
                    } else {
                        player.SetAVOffset(parsedValue);
                    }
                }
            } catch (NumberFormatException e) {
                Logger.logException(TAG, e);
            }
        }
        return handled;
    }
}
