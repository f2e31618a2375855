/*
 * An EditText that shows its attached button only while its text is empty. It re-checks whenever
 * the text changes and when a button is attached.
 */
package com.co.aldefen.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * ボタンをくっつけたEditText。入力が空の間だけボタン（音声入力など）を表示する
 */
public class EditTextInsideButton extends EditText {

	private Button mBtnOk;

	public EditTextInsideButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextInsideButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * くっつけるボタンを設定する
	 */
	public void setBtnOk(Button btnOk) {
		mBtnOk = btnOk;
		// Applies the rule at once, so the button does not wait for the next edit to get the right
		// visibility.
		updateButton();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// onTextChanged can run from EditText's constructor before any button is set; the null
		// check in updateButton covers that.
		updateButton();
	}

	private void updateButton() {
		if (mBtnOk != null) {
			// GONE rather than INVISIBLE, so the button gives up its layout space while there is
			// text.
			mBtnOk.setVisibility(length() == 0 ? View.VISIBLE : View.GONE);
		}
	}
}
