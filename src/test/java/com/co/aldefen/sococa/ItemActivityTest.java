/*
 * Robolectric tests of the item screen against the test server. They cover adding an item with
 * fields, a location, a camera photo and a picked file; opening an item from the timeline, viewing
 * its photos and saving it as a new revision or as an update; paging through history; the in-app
 * camera; how field values are joined and read back; and queuing and resending a failed send.
 * Shadows give the geocoder one fixed answer and make the camera focus and shoot synchronously.
 * Helpers reach the pager's pages, field rows by tag, dialogs and list rows.
 */
package com.co.aldefen.sococa;

import static com.co.aldefen.sococa.AppTestSupport.click;
import static com.co.aldefen.sococa.AppTestSupport.context;
import static com.co.aldefen.sococa.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.co.aldefen.camera.CameraActivity;
import com.co.aldefen.camera.CameraView;
import com.co.aldefen.common.EncryptUtil;
import com.co.aldefen.db.DbAccessManager;
import com.co.aldefen.db.DbCtrl;
import com.co.aldefen.fragment.HistoryItemListDialogFragment;
import com.co.aldefen.fragment.TimeLineFragment;
import com.co.aldefen.models.ItemModel;
import com.co.aldefen.models.SerializableFileInfo;
import com.co.aldefen.models.SerializableItem;
import com.co.aldefen.sococa.web.SendItemDataClient;
import com.co.aldefen.task.LoadFilesTask;
import com.co.aldefen.utils.Utils;
import com.co.aldefen.widget.ZoomableImageView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import standin.Store;

/** Jobs 9, 10, 11 and 15: adding, opening and revising an item, its history, the own camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ItemActivityTest.PlaceGeocoder.class, ItemActivityTest.JpegCamera.class})
public class ItemActivityTest extends LoggedInTest {

	/** The device's geocoder: every search and reverse lookup finds the Tokyo Metropolitan Government Building. */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		private static List<Address> place() {
			Address a = new Address(Locale.JAPAN);
			a.setLatitude(35.6895);
			a.setLongitude(139.6917);
			a.setAddressLine(0, "日本");
			a.setAddressLine(1, "東京都新宿区西新宿2-8-1");
			return List.of(a);
		}

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			// The coordinates and the limit are ignored, so every reverse lookup returns the same
			// place.
			return place();
		}

		@Implementation
		protected void getFromLocationName(String name, int max, double lowLat, double lowLon, double upLat,
				double upLon, Geocoder.GeocodeListener listener) {
			// The listener is called synchronously, before this method returns.
			listener.onGeocode(place());
		}
	}

	/** The device's camera: focus succeeds at once and the shot is a real JPEG. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Static, so the test can reach the Camera the activity used. Each autoFocus overwrites
		 * it.
		 */
		static Camera used;
		@RealObject
		private Camera real;

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			// Recorded before the callback, because the callback may take the picture within the
			// same call.
			used = real;
			// Success is reported at once on the calling thread. That is why the camera test can
			// check the finished activity right after its tap's dispatch returns.
			callback.onAutoFocus(true, real);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Only the JPEG callback fires, with the bytes of a freshly encoded image; the shutter
			// and raw callbacks are ignored.
			jpeg.onPictureTaken(jpeg(), real);
		}
	}

	/** The device's media provider, which Robolectric lacks: a scanned file keeps its file:// Uri. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			// Every call, whatever its method and extras, is answered with the given path wrapped
			// as a file Uri under EXTRA_STREAM.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		/**
		 * The remaining operations do nothing and return true, null or 0.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void kindDataLoaded() throws Exception {
		// The kind data, which MainActivity fetches on start.
		boolean[] loaded = {false};
		// The callback runs on success and on failure alike, so this waits for completion only.
		// waitUntil idles the main looper, which lets the task's result be delivered.
		new SOCOCAClient(context()).downloadKindData(result -> loaded[0] = true);
		waitUntil(() -> loaded[0]);
	}

	// --- the screens

	/** ItemActivity as the side menu's 新規登録 starts it. */
	private static ItemActivity newItem() {
		// MainActivity passes the stored quick-photo setting; fixing it to false keeps the test
		// independent of that setting.
		return Robolectric.buildActivity(ItemActivity.class, new Intent(context(), ItemActivity.class)
				.putExtra(ItemActivity.ARGUMENTS_NAME_IS_QUICK_TAKE_PHOTO, false)).setup().get();
	}

	/** An item of the stand-in as the list hands it to ItemActivity, but without its file list (as cached lists do). */
	private Intent opened(int id) {
		Store.Item s = server.store().item(id);
		SerializableItem item = new SerializableItem();
		item.sid = String.valueOf(id);
		// Mode update makes the screen treat this as an existing item, so saving offers the
		// add-or-update choice.
		item.mode = "update";
		item.title = s.title;
		item.comment = s.comment;
		item.keyword = s.keyword;
		item.itemKind = s.itemkind;
		item.latitude = s.lat;
		item.longitude = s.lon;
		item.datetime = s.datetime;
		item.updatetime = s.updatetime;
		item.createuserid = s.createuserid;
		// The first picture's orderno and name joined with a slash, for example 2/before.jpg, or
		// an empty string when there is no picture.
		item.fileName = s.firstPicture() == null ? "" : s.firstPicture().orderno + "/" + s.firstPicture().name;
		return new Intent(context(), ItemActivity.class).putExtra(ItemActivity.ARGUMENTS_NAME_ITEM, item);
	}

	private static Fragment page(FragmentActivity activity, int position) {
		// The tag format FragmentPagerAdapter gives its pages: pager id and position. Here
		// position 0 is the fields page, 1 the location map and 2 the file list.
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.itemViewPager + ":" + position);
	}

	private static View row(FragmentActivity activity, String tag) {
		// Field rows carry their field key as the view tag, so a row is found by its key string on
		// page 0.
		return ((TableLayout) page(activity, 0).getView().findViewById(R.id.keywordListTable)).findViewWithTag(tag);
	}

	private static TextView value(FragmentActivity activity, String tag) {
		// The cast treats the row's value view as a TextView, which also covers an EditText.
		return (TextView) row(activity, tag).findViewById(R.id.GENERAL_VALUE);
	}

	private static View control(FragmentActivity activity, String tag, int id) {
		return row(activity, tag).findViewById(id);
	}

	private static ListView files(FragmentActivity activity) {
		return (ListView) page(activity, 2).getView().findViewById(R.id.fileListView);
	}

	private static AlertDialog dialog() {
		// The latest dialog the shadow recorded; it can be left over from an earlier step unless
		// reset.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Opens a choice dialog with the button and picks an entry. */
	private static void choose(View button, int... which) {
		click(button);
		for (int w : which) {
			// Several indexes click several entries of the same dialog, as in a multi-choice list.
			shadowOf(dialog()).clickOnItem(w);
		}
		// Runs the work the clicks posted before the caller reads the results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 登録 from the menu (for an item opened to revise, then the dialog's button). Returns the closing message. */
	private static String register(ItemActivity activity, int updateButton) throws Exception {
		// The reset keeps the wait below from matching a dialog left over from before the save.
		ShadowAlertDialog.reset();
		// Menu item id 2 is the save action; the history test uses id 3.
		shadowOf(activity).clickMenuItem(2);
		if (updateButton != 0) {
			// Items opened for revision first ask whether to add a revision or to update; a button
			// id of 0 skips that step for a new item.
			click(dialog().findViewById(updateButton));
		}
		// Waits past the progress dialog. Only a dialog that is not a progress dialog and has a
		// message is the closing result.
		waitUntil(() -> dialog() != null && !(dialog() instanceof ProgressDialog) && shadowOf(dialog()).getMessage() != null);
		return shadowOf(dialog()).getMessage().toString();
	}

	/** A row of a list, laid out as it is on screen. */
	private static View rowAt(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		// getChildAt counts from the first visible row, so the position is shifted by that row. A
		// row that is scrolled out of view gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static ListView timeline(MainActivity main) {
		// Found by the tag that showFragment gave it, then cast to ListFragment to reach its
		// ListView.
		return ((ListFragment) main.getSupportFragmentManager().findFragmentByTag(TimeLineFragment.TAG)).getListView();
	}

	// --- pictures and files

	static byte[] jpeg() {
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A solid-colour 64 by 48 bitmap compressed at quality 90, so decoders get a real JPEG
		// rather than arbitrary bytes.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static File write(File file, byte[] bytes) throws Exception {
		// Creating the parent folders lets tests write to nested paths, such as the capture output
		// path that the camera requests.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		return file;
	}

	private static Store.FileEntry file(int id, int orderno, String name, String title, byte[] bytes) {
		Store.FileEntry f = new Store.FileEntry();
		f.id = id;
		f.orderno = orderno;
		f.name = name;
		// The text after the last dot: plan.pdf gives pdf. A name with no dot gives the whole
		// name, because lastIndexOf returns -1 and substring(0) follows.
		f.type = name.substring(name.lastIndexOf('.') + 1);
		f.title = title;
		// The chained assignment gives all three times the same value.
		f.datetime = f.setdatetime = f.updatetime = "2024-05-01 10:00:00";
		f.bytes = bytes;
		return f;
	}

	/** Item 1 gets a plan (PDF) and two photos, in that order. */
	private void itemOneHasFiles() {
		// Appended to item 1's existing files. The PDF comes first, so list position 1 is the
		// first photo.
		server.store().item(1).files.addAll(List.of(file(91, 1, "plan.pdf", "図面", "%PDF-1.4".getBytes()),
				file(92, 2, "before.jpg", "補修前", jpeg()), file(93, 3, "after.jpg", "補修後", jpeg())));
	}

	// --- job 9

	@Test
	public void addAnItemWithItsFieldsLocationPhotoAndFile() throws Exception {
		// Registered under MediaStore's authority so that the app's media-scan call gets a file
		// Uri back.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		ItemActivity activity = newItem();

		// The kind 施設 and each of its fields.
		choose(control(activity, "55557", R.id.SpinnerListItems), 1);
		// Entry 1 of the kind spinner makes the item kind 2 with keyword 施設, as the stored item
		// checked below shows. The rows used next belong to that kind.
		assertEquals("施設名", ((TextView) control(activity, "55556", R.id.GENERAL_NAME)).getText().toString());
		value(activity, "55556").setText("ベンチ破損");
		choose(control(activity, "201", R.id.SingleChoiceList), 1);
		// Fills the address row from the geocoder shadow's fixed place.
		click(control(activity, "202", R.id.GetAddress));
		value(activity, "203").setText("163-8001");
		value(activity, "203_1").setText("東京都新宿区");
		value(activity, "203_2").setText("西新宿2-8-1");
		value(activity, "205").setText("https://www.example.com/bench");
		click(control(activity, "205", R.id.btnUrl));
		// The URL button starts an activity whose data is the typed URL.
		assertEquals(Uri.parse("https://www.example.com/bench"), shadowOf(activity).getNextStartedActivity().getData());
		choose(control(activity, "206", R.id.SpinnerListItems), 2);

		// The location: an address search moves the map, the button pins its centre.
		View location = page(activity, 1).getView();
		// The location page's map, read straight from its child fragment so that the marker can be
		// checked.
		GoogleMap map = ((SupportMapFragment) page(activity, 1).getChildFragmentManager().findFragmentById(R.id.map_location)).getMap();
		((TextView) location.findViewById(R.id.editTextAddress)).setText("東京都庁");
		click(location.findViewById(R.id.imageButtonSearchGeoPoint));
		// Advances the looper clock by 200 ms, so any delayed map update that the search posted
		// runs before the centre is pinned.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		click(location.findViewById(R.id.currentLocationButton));
		// The marker sits at the centre the search moved to, which is the geocoder's fixed place.
		assertEquals(35.6895, map.getMarkers().get(0).getPosition().latitude, 1e-6);

		// A photo from the system camera, through CameraActivity, and a file from a picker.
		click(page(activity, 2).getView().findViewById(R.id.cameraButton));
		// The camera button starts CameraActivity for a result. With the preference at its
		// default, CameraActivity hands off to the system capture intent; the own-camera test
		// below taps the preference to change that.
		Intent toCamera = shadowOf(activity).getNextStartedActivityForResult().intent;
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
		Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// Writes a JPEG to the EXTRA_OUTPUT path, as a camera app would, before reporting success.
		write(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), jpeg());
		shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent());
		assertTrue(camera.isFinishing());
		// CameraActivity's result is passed back by hand, because Robolectric does not deliver
		// results between the activities it builds.
		shadowOf(activity).receiveResult(toCamera, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

		click(page(activity, 2).getView().findViewById(R.id.filesButton));
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File plan = write(new File(context().getCacheDir(), "plan.pdf"), "%PDF-1.4 plan".getBytes());
		// The picker's result carries only a file Uri in its data.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plan)));
		// Two entries: the camera photo and the picked PDF.
		assertEquals(2, files(activity).getAdapter().getCount());

		// 0 because a new item has no add-or-update choice.
		assertEquals("登録完了しました。", register(activity, 0));
		// The server held three items, so the new one is number 4.
		Store.Item added = server.store().item(4);
		assertEquals(2, added.itemkind);
		assertEquals("ベンチ破損", added.title);
		assertEquals("施設", added.keyword);
		// Each field value in the kind's row order, joined with ¶.
		assertEquals("ベンチ¶東京都新宿区西新宿2-8-1¶163-8001¶東京都新宿区¶西新宿2-8-1¶写真を添付してください"
				+ "¶https://www.example.com/bench¶低", added.comment);
		assertEquals(35.6895, added.lat, 1e-4);
		assertEquals(139.6917, added.lon, 1e-4);
		assertEquals(2, added.files.size());
		assertEquals("jpg", added.files.get(0).type);
		// Files keep the order in which they were added: the camera JPEG, still decodable, and
		// then the PDF bytes unchanged.
		assertNotNull(BitmapFactory.decodeByteArray(added.files.get(0).bytes, 0, added.files.get(0).bytes.length));
		assertArrayEquals("%PDF-1.4 plan".getBytes(), added.files.get(1).bytes);
		// One file_update per file and a single file_commit for the whole item.
		assertEquals(2, server.requestCount("itemmgr2/file_update"));
		assertEquals(1, server.requestCount("itemmgr2/file_commit"));
		// A successful send leaves nothing in the local send queue.
		assertTrue(DbAccessManager.selectDbAllSendItem(context()).isEmpty());

		click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// Confirming the completion dialog finishes the screen with RESULT_OK, which MainActivity
		// answers by refreshing its page.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

		// The list shows it first, with the thumbnail of its photo.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = timeline(main);
		// Rows minus footers. 4 means the new item joined the three that were already there.
		waitUntil(() -> list.getCount() - list.getFooterViewsCount() == 4);
		View first = rowAt(list, 0);
		assertEquals("ベンチ破損", ((TextView) first.findViewById(R.id.TextView02)).getText().toString());
		// The thumbnail arrives asynchronously through getfile, so the wait needs both a request
		// and a drawable.
		waitUntil(() -> server.requestCount("getfile") > 0 && ((ImageView) first.findViewById(R.id.ImageView01)).getDrawable() != null);
	}

	// --- job 10

	@Test
	public void openAnItemViewItsPhotosAndReviseIt() throws Exception {
		itemOneHasFiles();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = timeline(main);
		waitUntil(() -> list.getCount() - list.getFooterViewsCount() == 3);
		// Opens the row at position 2, which is item 1, whose values are checked next.
		list.performItemClick(rowAt(list, 2), 2, 2);
		// The intent the list started for a result is replayed into a new controller, since
		// Robolectric starts no activity by itself.
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		ItemActivity activity = Robolectric.buildActivity(ItemActivity.class, open).setup().get();

		// Fields, location and files of item 1.
		assertEquals("歩道の段差", value(activity, "55556").getText().toString());
		// The stored comment is split back into rows in the kind's order.
		assertEquals("駅前交差点", value(activity, "101").getText().toString());
		// A list row shows the chosen entry's label as its text.
		assertEquals("危険", ((TextView) control(activity, "102", R.id.SpinnerListItems)).getText().toString());
		assertEquals("看板設置", value(activity, "108").getText().toString());
		GoogleMap map = ((SupportMapFragment) page(activity, 1).getChildFragmentManager().findFragmentById(R.id.map_location)).getMap();
		assertEquals(139.767125, map.getMarkers().get(0).getPosition().longitude, 1e-5);
		// Its navigation (ナビ案内 of the location page) goes to the item's place.
		page(activity, 1).onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 1));
		Store.Item one = server.store().item(1);
		// The location page's navigation menu item, Menu.FIRST + 1, starts an activity whose data
		// is a google.navigation Uri built from the stored coordinates.
		assertEquals(Uri.parse("google.navigation:q=" + one.lat + "," + one.lon), shadowOf(activity).getNextStartedActivity().getData());
		ListView files = files(activity);
		assertEquals(3, files.getAdapter().getCount());
		// Waits until at least two files have been fetched from the server.
		waitUntil(() -> server.requestCount("getfile") >= 2);

		// The first photo, the second file, opens the viewer on the first of two photos.
		files.performItemClick(rowAt(files, 1), 1, 1);
		PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		TextView index = (TextView) viewer.findViewById(R.id.content_index);
		TextView count = (TextView) viewer.findViewById(R.id.content_count);
		TextView title = (TextView) viewer.findViewById(R.id.content_title);
		// The text is index, count and title; the count view holds the slash, so the values read 1
		// and /2.
		assertEquals("1 /2 補修前", index.getText() + " " + count.getText() + " " + title.getText());
		click(viewer.findViewById(R.id.content_next));
		assertEquals("2 補修後", index.getText() + " " + title.getText());
		click(viewer.findViewById(R.id.content_prev));
		assertEquals("1 補修前", index.getText() + " " + title.getText());

		// Pinching the photo zooms it.
		View pager = viewer.findViewById(R.id.viewpager);
		// Viewer pages are tagged with their photo index, so tag 0 is the first photo's view.
		ZoomableImageView photo = (ZoomableImageView) pager.findViewWithTag(0);
		waitUntil(() -> photo.getDrawable() != null);
		float before = scaleOf(photo);
		pinch(viewer, photo);
		// The pinch spreads the fingers from 100 to 400 pixels apart, and the scale must grow past
		// one and a half times its starting value.
		assertTrue(scaleOf(photo) > before * 1.5f);

		// 登録 offers adding a revision or updating the current one.
		value(activity, "55556").setText("歩道の段差（仮補修）");
		// addButton keeps the old version as one history entry and writes the new values over the
		// item.
		assertEquals("登録完了しました。", register(activity, R.id.addButton));
		Store.Item item = server.store().item(1);
		assertEquals("歩道の段差（仮補修）", item.title);
		assertEquals(1, item.history.size());
		assertEquals("歩道の段差", item.history.get(0).title);
		// All three files stay attached to the revised item.
		assertEquals(3, item.files.size());

		// A fresh screen from the same intent, which still carries the item as it was when the
		// list opened it.
		activity = Robolectric.buildActivity(ItemActivity.class, open).setup().get();
		value(activity, "55556").setText("歩道の段差（補修済み）");
		value(activity, "101").setText("駅前交差点 北側");
		// updateButton overwrites the current version without adding history, so history stays at
		// one entry.
		assertEquals("登録完了しました。", register(activity, R.id.updateButton));
		assertEquals("歩道の段差（補修済み）", item.title);
		// The edited first field leads the comment, and the spinner value follows unchanged.
		assertTrue(item.comment.startsWith("駅前交差点 北側¶危険¶"));
		assertEquals(1, item.history.size());
	}

	private static float scaleOf(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		// The horizontal scale factor of the image matrix, which the pinch assertion compares.
		return values[Matrix.MSCALE_X];
	}

	/** Two fingers on the view, moving apart vertically, through the screen's touch dispatch. */
	private static void pinch(Activity activity, View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Both fingers share the view's centre x; only their y values differ.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		// Pointer index 1 goes into the action's pointer-index bits, so POINTER_DOWN and
		// POINTER_UP refer to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// Sent through the activity's dispatch, so the pager and the image view both see the
		// gesture as a user's would be seen.
		activity.dispatchTouchEvent(touch(down, MotionEvent.ACTION_DOWN, x, y - 50));
		activity.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_DOWN | second, x, y - 50, y + 50));
		// Three moves at half-distances of 100, 150 and 200 pixels.
		for (int d = 100; d <= 200; d += 50) {
			activity.dispatchTouchEvent(touch(down, MotionEvent.ACTION_MOVE, x, y - d, y + d));
		}
		activity.dispatchTouchEvent(touch(down, MotionEvent.ACTION_POINTER_UP | second, x, y - 200, y + 200));
		activity.dispatchTouchEvent(touch(down, MotionEvent.ACTION_UP, x, y - 200));
	}

	private static MotionEvent touch(long down, int action, float x, float... ys) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ys.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ys.length];
		for (int i = 0; i < ys.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids 0, 1 and so on match their array indexes, and the pointer count is
			// ys.length.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x;
			coords[i].y = ys[i];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The trailing arguments are meta state 0, button state 0, x and y precision 1, device 0,
		// edge flags 0, source 0 and flags 0.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, ys.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	// --- job 11

	@Test
	public void historyShowsItsMessageOrStepsThroughTheRevisions() throws Exception {
		ItemActivity activity = Robolectric.buildActivity(ItemActivity.class, opened(1)).setup().get();
		// Menu item id 3 asks for history. Item 1 has none yet, so the result is a message and no
		// started activity.
		shadowOf(activity).clickMenuItem(3);
		waitUntil(() -> dialog() != null && "履歴情報がありません。".equals(String.valueOf(shadowOf(dialog()).getMessage())));
		assertNull(shadowOf(activity).getNextStartedActivity());

		Store.Item item = server.store().item(1);
		// Two revisions, newest first; the history screen pages through them in this order.
		item.history.add(revision(item, "歩道の段差（前回）", "2024-04-20 08:00:00"));
		item.history.add(revision(item, "歩道の段差（初回）", "2024-04-01 08:00:00"));
		shadowOf(activity).clickMenuItem(3);
		// History is fetched in the background, so the test waits until the screen has been
		// started.
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		FragmentActivity history = Robolectric.buildActivity(HistoryItemActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		TextView when = (TextView) history.findViewById(R.id.datetimeTextView);
		View prev = history.findViewById(R.id.prevButton), next = history.findViewById(R.id.nextButton);
		assertEquals("2024-04-20 08:00:00 (1/2)", when.getText().toString());
		assertEquals("歩道の段差（前回）", value(history, "55556").getText().toString());
		// The first entry shows (1/2) and disables prev; the last one, checked next, disables
		// next.
		assertFalse(prev.isEnabled());

		click(next);
		assertEquals("2024-04-01 08:00:00 (2/2)", when.getText().toString());
		assertEquals("歩道の段差（初回）", value(history, "55556").getText().toString());
		assertFalse(next.isEnabled());
		click(prev);
		assertEquals("2024-04-20 08:00:00 (1/2)", when.getText().toString());

		// The session has expired and the new login fails (the password was changed): the spinner
		// goes and the failure is told.
		server.expireSessions();
		// Changes the stored password, so the app's automatic re-login after the expired session
		// fails.
		server.store().login("user", "user123").password = "changed";
		shadowOf(activity).clickMenuItem(3);
		waitUntil(() -> "履歴情報の取得に失敗しました".equals(ShadowToast.getTextOfLatestToast()));
		// Two logins in all: the earlier one and this failed retry.
		assertEquals(2, server.requestCount("auth/login"));
		// The progress dialog is dismissed on failure rather than left on screen.
		assertFalse(dialog().isShowing());
	}

	// Copies the item's fields except the title and updatetime, which tell the revisions apart.
	private static Store.Item revision(Store.Item item, String title, String updatetime) {
		Store.Item r = new Store.Item();
		r.id = item.id;
		r.itemkind = item.itemkind;
		r.title = title;
		r.comment = item.comment;
		r.keyword = item.keyword;
		r.lat = item.lat;
		r.lon = item.lon;
		r.datetime = item.datetime;
		r.updatetime = updatetime;
		r.createuserid = item.createuserid;
		return r;
	}

	// --- job 15

	@Test
	public void ownCameraShowsItsPreviewAndHandsBackThePicture() throws Exception {
		// Toggles the camera preference, so CameraActivity uses its own preview instead of the
		// system camera, as the null check below shows.
		AppTestSupport.tapPreference("標準のカメラを使う");
		ItemActivity activity = newItem();
		click(page(activity, 2).getView().findViewById(R.id.cameraButton));
		Intent toCamera = shadowOf(activity).getNextStartedActivityForResult().intent;
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
		assertNull(shadowOf(camera).getNextStartedActivityForResult());

		// A tap before the preview surface exists takes nothing.
		long now = SystemClock.uptimeMillis();
		// A tap before surfaceCreated takes no picture, and the activity stays open.
		camera.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
		assertFalse(camera.isFinishing());

		// The preview surface comes up and the camera shows on it.
		CameraView preview = (CameraView) camera.findViewById(R.id.cameraView);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
		// The loop iterates over a copy, so a callback that changes the holder's list does not
		// break the iteration.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// Format 0, width 480 and height 640.
		holder.emitSurfaceChanged(0, 480, 640);

		// A tap on the screen is the shutter.
		now = SystemClock.uptimeMillis();
		// The tap runs the shadow's autoFocus and takePicture synchronously, so the activity has
		// finished before dispatch returns.
		camera.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
		// The preview was shown on the CameraView's own holder.
		assertSame(holder, shadowOf(JpegCamera.used).getPreviewDisplay());
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		// The result carries the saved picture's path under filename, and that file decodes as a
		// bitmap.
		String picture = shadowOf(camera).getResultIntent().getStringExtra("filename");
		assertNotNull(BitmapFactory.decodeFile(picture));

		shadowOf(activity).receiveResult(toCamera, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
		assertEquals(1, files(activity).getAdapter().getCount());
		// The file list shows the file's base name, not its full path.
		assertEquals(new File(picture).getName(),
				((TextView) rowAt(files(activity), 0).findViewById(R.id.fileNameTextView)).getText().toString());
	}

	// --- the rules the jobs rest on

	@Test
	public void fieldValuesAreJoinedWithPilcrowsInTheKindsOrderAndReadBack() throws Exception {
		ActivityController<ItemActivity> controller = Robolectric.buildActivity(ItemActivity.class,
				new Intent(context(), ItemActivity.class)).setup();
		// No quick-photo extra is given, so this start does not use the newItem helper.
		ItemActivity activity = controller.get();
		// Kind 道路, each field through its control; a typed ¶ would split the field and is dropped.
		value(activity, "101").setText("歩道¶の穴");
		choose(control(activity, "102", R.id.SpinnerListItems), 1);
		click(control(activity, "103", R.id.count_up_button));
		click(control(activity, "103", R.id.count_up_button));
		click(control(activity, "103", R.id.count_up_button));
		// Three ups and one down, starting from 0, leave 2.
		click(control(activity, "103", R.id.count_down_button));
		click(control(activity, "104", R.id.DateSetButton));
		((DatePicker) shadowOf(dialog()).getView()).updateDate(2024, 5, 3);
		// DatePicker months count from zero, so month 5 is saved as 6, without zero padding.
		click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		click(control(activity, "105", R.id.btnTimePicker));
		TimePicker time = (TimePicker) shadowOf(dialog()).getView();
		time.setCurrentHour(7);
		// Hour and minute are saved with two digits each.
		time.setCurrentMinute(5);
		click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		click(control(activity, "107", R.id.micButton));
		Intent speech = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
		ArrayList<String> heard = new ArrayList<>(List.of("段差あり", "段差なし"));
		// Speech returns two candidates and a dialog asks which one to use; entry 0 is taken.
		shadowOf(activity).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		shadowOf(dialog()).clickOnItem(0);
		// Entries 0 and 2 of the multi-choice list are saved joined with a slash.
		choose(control(activity, "108", R.id.ImageButton12), 0, 2);
		click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));

		// Pausing stores the draft that Utils.getEditData reads back, so the joined string can be
		// checked without sending.
		controller.pause();
		assertEquals("歩道の穴¶注意¶2¶2024/6/3¶07:05¶段差あり¶通行止め/報告済み", Utils.getEditData(context()).comment);
		assertEquals("道路", Utils.getEditData(context()).keyword);

		// An item read back: each value in its row, and saved unchanged it is the same string.
		controller = Robolectric.buildActivity(ItemActivity.class, opened(1)).setup();
		activity = controller.get();
		assertEquals("1.5", value(activity, "103").getText().toString());
		assertEquals("2024/05/01", value(activity, "104").getText().toString());
		assertEquals("09:30", value(activity, "105").getText().toString());
		assertEquals("段差 5cm", value(activity, "107").getText().toString());
		// The list row's tag holds the chosen entry's value, while its text shows the label.
		assertEquals("2", control(activity, "102", R.id.SpinnerListItems).getTag().toString());
		controller.pause();
		// Saved unchanged, the values are rebuilt into exactly the server's string, so reading and
		// joining undo each other for this item.
		assertEquals(server.store().item(1).comment, Utils.getEditData(context()).comment);

		// Kind 施設 reads its list, address rows, label and URL fields the same way.
		activity = Robolectric.buildActivity(ItemActivity.class, opened(2)).setup().get();
		assertEquals("照明", value(activity, "201").getText().toString());
		assertEquals("丸の内1-1", value(activity, "203_2").getText().toString());
		assertEquals("https://www.example.com/", value(activity, "205").getText().toString());

		// Values stored with another number of fields than the kind has are not spread over the rows.
		server.store().item(1).comment = "駅前交差点¶危険";
		activity = Robolectric.buildActivity(ItemActivity.class, opened(1)).setup().get();
		// Two values for a kind with more fields is a mismatch, so the rows stay empty instead of
		// the first rows taking those values.
		assertEquals("", value(activity, "101").getText().toString());
	}

	@Test
	public void aFailedSendStaysQueuedAndAGoodResendEmptiesTheQueue() throws Exception {
		ApplicationData data = ApplicationData.getInstance(context());
		try (ServerSocket closed = new ServerSocket(0)) {
			// Binds and then closes a socket on a free port, leaving a port where nothing listens,
			// so the send cannot connect.
			data.setServerDomain("127.0.0.1:" + closed.getLocalPort());
		}
		ItemActivity activity = newItem();
		value(activity, "55556").setText("側溝の詰まり");
		click(page(activity, 2).getView().findViewById(R.id.filesButton));
		File memo = write(new File(context().getCacheDir(), "memo.txt"), "落ち葉".getBytes("UTF-8"));
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(memo)));
		// The closing message is the connection-timeout text.
		assertEquals(context().getString(R.string.error_msg_server_connection_timeout), register(activity, 0));

		List<ItemModel> queued = DbAccessManager.selectDbAllSendItem(context());
		assertEquals(1, queued.size());
		ItemModel item = queued.get(0);
		assertEquals("add", item.getMode());
		// A negative id marks a queued item the server does not know yet; its queued file is
		// stored under the same id.
		assertTrue(item.getItemid() < 0);
		assertEquals(1, DbAccessManager.selectDbSendFileItem(context(), item.getItemid()).size());
		// The server still has only its three items.
		assertEquals(3, server.store().items().size());

		// With the server back, the list shows it first as pending, and its resend button sends it.
		data.setServerDomain("127.0.0.1:" + AppTestSupport.PORT);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = timeline(main);
		// Four rows: the queued item is listed together with the server's three.
		waitUntil(() -> list.getCount() - list.getFooterViewsCount() == 4);
		View first = rowAt(list, 0);
		// Title and status come from two separate text views of the row.
		assertEquals("側溝の詰まり 投稿中", ((TextView) first.findViewById(R.id.TextView02)).getText() + " "
				+ ((TextView) first.findViewById(R.id.TextView04)).getText());
		ShadowAlertDialog.reset();
		click(first.findViewById(R.id.buttonReSend));
		click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
		// Resend asks for confirmation and then shows the same completion message as a normal
		// send.
		waitUntil(() -> "登録完了しました。".equals(String.valueOf(shadowOf(dialog()).getMessage())));
		assertTrue(DbAccessManager.selectDbAllSendItem(context()).isEmpty());
		Store.Item added = server.store().item(4);
		assertEquals("側溝の詰まり", added.title);
		assertArrayEquals("落ち葉".getBytes("UTF-8"), added.files.get(0).bytes);
		// The queued item goes out with its own times (every call of the send carries them).
		assertFalse(item.getUpdatetime().isEmpty());
		// item is the copy read from the queue before the resend, so its time is the one stored at
		// queuing.
		assertEquals(item.getUpdatetime(), server.lastParams("itemmgr2").get("updatetime"));
	}

	@Test
	public void undecodablePicturesMissingKindDataAndAClosedHistoryListCrashNothing() throws Exception {
		// As on a device: a file that is no picture decodes to null, and an error in a background
		// task ends the app.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		List<Throwable> crashes = new ArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Collects uncaught exceptions, including those from background threads, so the test can
		// assert that there were none. The handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			ItemActivity activity = newItem();
			click(page(activity, 2).getView().findViewById(R.id.filesButton));
			File broken = write(new File(context().getCacheDir(), "broken.jpg"), "not a picture".getBytes());
			shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().setData(Uri.fromFile(broken)));
			files(activity).performItemClick(rowAt(files(activity), 0), 0, 0);
			// Opening the viewer starts decoding the broken file in the background.
			Robolectric.buildActivity(PhotoViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
			// The app's background tasks run one after another: when this one is done, so are the decodes.
			kindDataLoaded();
			// The earlier kindDataLoaded call had to finish after the viewer's decode tasks, so an
			// empty list means those tasks ended without an error.
			assertEquals(List.of(), crashes);

			// Without kind data the add screen says so and closes.
			ApplicationData.getInstance(context()).setKindInfoData("");
			ActivityController<ItemActivity> controller = Robolectric.buildActivity(ItemActivity.class,
					new Intent(context(), ItemActivity.class)).setup();
			// With no kind data, setup already finishes the screen.
			assertTrue(controller.get().isFinishing());
			// The rest of the lifecycle is still run, so that tearing down a half-built screen is
			// exercised too.
			controller.pause().stop().destroy();

			// The history list dialog, closed while it logs in again after an expired session.
			ItemActivity item = Robolectric.buildActivity(ItemActivity.class, opened(1)).setup().get();
			HistoryItemListDialogFragment list = new HistoryItemListDialogFragment();
			Bundle args = new Bundle();
			args.putString(HistoryItemListDialogFragment.ARGUMENTS_NAME_ITEM_ID, "1");
			list.setArguments(args);
			// Expiring the sessions makes the dialog log in again before it can load the list.
			server.expireSessions();
			list.show(item.getSupportFragmentManager(), HistoryItemListDialogFragment.TAG);
			// The second login is the dialog's retry.
			waitUntil(() -> server.requestCount("auth/login") == 2);
			list.dismiss();
			// Removes the dialog at once, while its retry is still running.
			item.getSupportFragmentManager().executePendingTransactions();
			// Waits until the background work has drained, so a retry that finishes after the
			// dialog has gone is also covered.
			kindDataLoaded();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void theQueueTheUploadsAndTheFileListReportWhatHappened() throws Exception {
		// Queuing an item, its photo and two reports on it reports each as stored.
		ItemModel item = new ItemModel();
		item.setMode("add");
		// Negative, like the ids of items queued before a send.
		item.setItemid(-7);
		item.setTitle("側溝の詰まり");
		// Each insert returns true once its row is stored.
		assertTrue(DbAccessManager.insertDBSendItem(context(), item, 0));
		SerializableFileInfo photo = new SerializableFileInfo();
		photo.addFlg = true;
		photo.itemid = -7;
		photo.orderNo = 1;
		photo.fileName = write(new File(context().getCacheDir(), "gutter.jpg"), jpeg()).getPath();
		photo.fileType = "jpg";
		assertTrue(DbAccessManager.insertDBSendFileItem(context(), photo));
		assertTrue(new DbAccessManager().insertDBSendReportItem(context(), -7));
		// A second report for the same item is accepted as well.
		assertTrue(new DbAccessManager().insertDBSendReportItem(context(), -7));

		// A queued row can be edited and found again by its flag.
		DbCtrl db = new DbCtrl(context());
		// DbCtrl has to be opened before use and closed afterwards, so the close sits in finally.
		db.open();
		try {
			// The queued row is addressed by its own row id, which is found through its item id.
			// The final argument 1 matches the flag searched for next.
			db.editItem(db.getSendItem(-7).getId(), 35.6895f, 139.6917f, "側溝の詰まり（清掃済み）", "", "", "", 1);
			assertEquals("側溝の詰まり（清掃済み）", db.getItemsFromFlag(1).getTitle());
		} finally {
			db.close();
		}

		// A photo upload that the server refuses (here for a file key it does not know) is a failed upload.
		item.fileInfoList.add(photo);
		// The server does not know file key 999, so the upload is refused and SendFileData returns
		// false after a single request.
		assertFalse(new SendItemDataClient().SendFileData(context(), item, "999"));
		assertEquals(1, server.requestCount("itemmgr2/file_update"));

		// Loading the files of an item succeeds.
		LoadFilesTask.LoadFilesResult[] loaded = new LoadFilesTask.LoadFilesResult[1];
		new SOCOCAClient(context()).loadFileList("1", r -> loaded[0] = r);
		waitUntil(() -> loaded[0] != null);
		// The callback runs on the main looper, which waitUntil idles.
		assertTrue(loaded[0].isSuccessful());
	}

	@Test
	public void filesMissingFromTheItemAreLoadedAndTheViewerCountsPhotosOnly() throws Exception {
		itemOneHasFiles();
		ItemActivity activity = Robolectric.buildActivity(ItemActivity.class, opened(1)).setup().get();
		ListView files = files(activity);
		// opened leaves the file list out, so the screen asks the server for the item once and
		// then lists all three files.
		waitUntil(() -> files.getAdapter() != null && files.getAdapter().getCount() == 3);
		assertEquals(1, server.requestCount("getitems"));

		files.performItemClick(rowAt(files, 1), 1, 1);
		PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// Position 1 is the first photo, and the viewer skips the PDF, so it reads 1/2.
		assertEquals("1/2", ((TextView) viewer.findViewById(R.id.content_index)).getText().toString()
				+ ((TextView) viewer.findViewById(R.id.content_count)).getText());
	}

	// --- picture and file helpers that no job reaches

	@Test
	public void pictureAndFileHelpersKeepWhatTheyAreGiven() throws Exception {
		File dir = context().getCacheDir();
		// A picture that cannot be written, here into a folder that is not there, is no success.
		assertThrows(IOException.class, () -> Utils.bmp2file(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), new File(dir, "none/q.jpg").getPath(), 80));

		// A report of a few kilobytes, encrypted twice to the same name, decrypts whole.
		char[] report = new char[3000];
		// 3000 copies of one character, several kilobytes of text under the platform charset.
		Arrays.fill(report, '報');
		write(new File(dir, "report.txt"), new String(report).getBytes());
		EncryptUtil.CreateEncryptFile(dir.getPath(), "report.txt", dir.getPath(), "report.enc", "seed");
		EncryptUtil.CreateEncryptFile(dir.getPath(), "report.txt", dir.getPath(), "report.enc", "seed");
		// Encrypting twice to the same name and decrypting once gives the text back exactly once,
		// so the second run replaces the file rather than adding to it.
		assertEquals(new String(report), EncryptUtil.DecryptFile(dir.getPath(), "report.enc", "seed"));
	}
}
