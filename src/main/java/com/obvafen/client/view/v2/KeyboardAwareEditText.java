/*
 * Edit text that tells a listener when the keyboard is left, either by a back key seen before the
 * input method handles it or by the Done action, and passes itself and its current text. Every
 * constructor registers the view as its own editor-action listener, so setting another one stops
 * Done from being reported. Any focus change moves the cursor to the end.
 */
package com.obvafen.client.view.v2;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class KeyboardAwareEditText extends EditText implements TextView.OnEditorActionListener {

	private KeyboardDismissedListener keyboardDismissedListener;

	public KeyboardAwareEditText(Context context) {
		super(context);
		this.setOnEditorActionListener(this);
	}

	public KeyboardAwareEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOnEditorActionListener(this);
	}

	public KeyboardAwareEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOnEditorActionListener(this);
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Runs for every key event that arrives here, so a back press that comes as both a down
		// and an up event is reported for each.
		checkIfKeyboardIsDismissed(event != null ? event.getAction(): -1, event);
		return super.onKeyPreIme(keyCode, event);
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionID, KeyEvent keyEvent) {
		checkIfKeyboardIsDismissed(actionID, keyEvent);
		// Returning false lets the default editor action handling still run.
		return false;
	}

	private void checkIfKeyboardIsDismissed(int actionID, KeyEvent keyEvent) {
		// A missing key event becomes -1, which matches no key code.
		boolean isKeyboardDismissed = (keyEvent != null ? keyEvent.getKeyCode() : -1) == KeyEvent.KEYCODE_BACK ||
				actionID == EditorInfo.IME_ACTION_DONE;

		if (isKeyboardDismissed && keyboardDismissedListener != null) {
			keyboardDismissedListener.onKeyboardDismissed(this, getText().toString());
		}
	}

	public void setKeyboardDismissedListener(KeyboardDismissedListener listener) {
		keyboardDismissedListener = listener;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Runs on both gaining and losing focus, putting the cursor after the last character.
		setSelection(getText().length());
	}

	public interface KeyboardDismissedListener {
		public void onKeyboardDismissed(KeyboardAwareEditText view, String editedText);
	}
}
