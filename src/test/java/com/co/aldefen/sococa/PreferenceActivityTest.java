package com.co.aldefen.sococa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


/** Job 12: the preferences (its deactivation row is job 3's). */
@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest extends LoggedInTest {

	private static String summary(PreferenceActivity prefs, String key) {
		return String.valueOf(prefs.findPreference(key).getSummary());
	}

	/** Taps the row at this position of the screen, then the entry at this index of its choice dialog. */
	private static void choose(PreferenceActivity prefs, int row, int entry) {
		ListView rows = prefs.getListView();
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, rows.getItemIdAtPosition(row));
		AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(choices).clickOnItem(entry);
		// The entry's click posts the dialog's dismiss to its window, which does not run under Robolectric.
		choices.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void choicesAreSavedAndSummarisedAndVersionAndUserAreShown() throws Exception {
		PreferenceActivity prefs = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		assertEquals("30件", summary(prefs, "downloadDataCount"));
		assertEquals("一覧", summary(prefs, "topPageType"));
		assertEquals("テキスト", summary(prefs, "itemStartUpScreen"));
		assertEquals("1.0", summary(prefs, "appVersionInfo"));
		assertEquals("一般 太郎", summary(prefs, "userName"));
		// The on/off rows show the defaults that the app reads, and showing them changes none.
		List<String> keys = List.of("isShowTitle", "isQuickTakePhoto", "isUseDefaultCamera", "isVoiceInputAppendString",
				"isTakePhotoSave", "isEditTitleFileAttachment");
		List<Boolean> defaults = List.of(true, false, true, true, false, false);
		for (int i = 0; i < keys.size(); i++) {
			assertEquals(keys.get(i), defaults.get(i), ((CheckBoxPreference) prefs.findPreference(keys.get(i))).isChecked());
		}
		ApplicationData read = ApplicationData.getInstance(prefs);
		assertEquals(defaults, List.of(read.isShowTitle(), read.isQuickTakePhoto(), read.isUseDefaultCamera(),
				read.isVoiceInputAppendString(), read.isTakePhotoSave(), read.isEditTitleFileAttachment()));

		// Rows: 0 category, 1 count, 2 start page, 3 item start screen.
		choose(prefs, 1, 0);
		choose(prefs, 2, 2);
		choose(prefs, 3, 3);
		assertEquals("10件", summary(prefs, "downloadDataCount"));
		assertEquals("周辺検索", summary(prefs, "topPageType"));
		assertEquals("カメラ", summary(prefs, "itemStartUpScreen"));
		ApplicationData data = ApplicationData.getInstance(prefs);
		assertEquals("10", data.getDownloadDataCount());
		assertEquals("around", data.getTopPageType());
		assertEquals("camera", data.getItemStartUpScreen());

		PreferenceActivity again = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
		assertEquals("10件", summary(again, "downloadDataCount"));
		assertEquals("周辺検索", summary(again, "topPageType"));
		assertEquals("カメラ", summary(again, "itemStartUpScreen"));
	}
}
