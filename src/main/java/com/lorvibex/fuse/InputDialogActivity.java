/*
 * Builds the dialog's views at run time from InputDialog's static values, adding the text field
 * only for TYPE_TEXT and the second button only when getBut2() is not null. A click writes the
 * status and text into InputDialog's shared result object, calls InputDialog.onEvent and finishes,
 * so InputDialog must be filled before this activity starts.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the dialog that InputDialog describes and stores the button that was pressed.
 */
public class InputDialogActivity extends Activity implements View.OnClickListener
{
	/** getType() value that asks for text: the field is shown, preset with getText(). */
	static final int TYPE_TEXT = 1;

	private EditText mText;
	private Button mOk;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(InputDialog.getTitle());
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView message = new TextView(this);
		message.setText(InputDialog.getMsg());
		layout.addView(message);
		if (InputDialog.getType() == TYPE_TEXT)
		{
			mText = new EditText(this);
			mText.setText(InputDialog.getText());
			layout.addView(mText);
		}
		mOk = new Button(this);
		mOk.setText(InputDialog.getBut1());
		mOk.setOnClickListener(this);
		layout.addView(mOk);
		if (InputDialog.getBut2() != null)
		{
			Button cancel = new Button(this);
			cancel.setText(InputDialog.getBut2());
			cancel.setOnClickListener(this);
			layout.addView(cancel);
		}
		setContentView(layout);
	}

	public void onClick(View v)
	{
		InputDialog.ResultParams result = InputDialog.getResultParams();
		// Any view other than mOk counts as Cancel; the status stored is the enum's ordinal.
		result.iStatus = (v == mOk ? InputDialog.ResultCode.Ok : InputDialog.ResultCode.Cancel).ordinal();
		// Null when no text field was shown.
		result.szResult = (mText == null) ? null : mText.getText().toString();
		InputDialog.onEvent();
		finish();
	}
}
