/*
 * Shows an InputDialog from a plain activity, then builds InputDialogActivity from the intent that
 * Show started and clicks its buttons. Views are read by position: the message first, then the
 * text field if there is one, then the buttons. The indexes therefore follow InputDialogActivity's
 * order of addView calls.
 */
package com.lorvibex.fuse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputDialogTest
{
	private ViewGroup show(int type)
	{
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// Show answers 1 at once; the dialog appears only when its activity is built below.
		assertEquals(1, new InputDialog(game, type, "Name", "Your name?", "OK", "Cancel", "rider").Show());
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(InputDialogActivity.class.getName(), intent.getComponent().getClassName());
		InputDialogActivity dialog = Robolectric.buildActivity(InputDialogActivity.class, intent).setup().get();
		return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void okReturnsTheTypedText()
	{
		ViewGroup dialog = show(InputDialogActivity.TYPE_TEXT);
		EditText text = (EditText) dialog.getChildAt(1);
		assertEquals("rider", text.getText().toString());
		text.setText("tanker");
		dialog.getChildAt(2).performClick();
		assertEquals(1, InputDialog.GetStatus());
		assertEquals("tanker", InputDialog.GetMessage());
		assertTrue(ShadowJni.calls.contains("OnEventMessage(2,2,1,0,tanker)"));
	}

	@Test
	public void cancelWithoutTextField()
	{
		ViewGroup dialog = show(0);
		// With no text field there are the message, the first button and the second button, so
		// child 2 is the Cancel button.
		assertEquals(3, dialog.getChildCount());
		dialog.getChildAt(2).performClick();
		assertEquals(2, InputDialog.GetStatus());
		assertTrue(ShadowJni.calls.contains("OnEventMessage(2,2,2,0,null)"));
	}
}
