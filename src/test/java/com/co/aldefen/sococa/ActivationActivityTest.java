/*
 * Robolectric tests of the activation screen's first step. The licence dialog appears on start.
 * Agreeing stores the agreement and leaves the serial entry usable, with its visibility check box.
 * Disagreeing finishes the activity. A second start after agreeing must open no dialog and go
 * straight to the serial entry.
 */
package com.co.aldefen.sococa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 2, first part: the licence agreement and the serial entry. */
@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {

	@Test
	public void agreementIsShownRememberedAndLeadsToTheSerialEntry() {
		ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
		// The dialog is taken from the shadow's record of the latest dialog, not looked up through
		// the activity.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView licence = (TextView) dialog.findViewById(R.id.licenseTextView);
		assertTrue(licence.getText().toString().contains("ライセンス"));

		// click also idles the main looper, so whatever the button posted has run before the
		// assertions.
		AppTestSupport.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(ApplicationData.getInstance(activity).isLicenseAgreement());
		assertFalse(activity.isFinishing());

		// OK with an empty serial asks for it and sends nothing.
		AppTestSupport.click(activity.findViewById(R.id.okButton01));
		assertEquals("シリアル番号を入力してください", ShadowToast.getTextOfLatestToast());
		// The latest dialog is still the licence one, so an empty serial opened no progress or
		// result dialog.
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());

		// The check box shows and hides the typed serial.
		EditText serial = (EditText) activity.findViewById(R.id.editText);
		CheckBox visible = (CheckBox) activity.findViewById(R.id.txtVisible_chkBox);
		visible.setChecked(true);
		// Masking keeps only the variation bits, so the text-class bits that are also set do not
		// affect the comparison.
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
				serial.getInputType() & InputType.TYPE_MASK_VARIATION);
		visible.setChecked(false);
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, serial.getInputType() & InputType.TYPE_MASK_VARIATION);

		// Next time no agreement is asked for: the serial entry is shown at once.
		ShadowAlertDialog.reset();
		AppTestSupport.deviceWithWifi();
		ActivationActivity again = Robolectric.buildActivity(ActivationActivity.class).setup().get();
		// The reset above cleared the recorded dialog, so null here proves the second start opened
		// none.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		AppTestSupport.click(again.findViewById(R.id.okButton01));
		assertEquals("シリアル番号を入力してください", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void disagreeingClosesTheScreen() {
		ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
		AppTestSupport.click((ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(activity.isFinishing());
		// Refusing leaves the stored agreement false.
		assertFalse(ApplicationData.getInstance(activity).isLicenseAgreement());
	}
}
