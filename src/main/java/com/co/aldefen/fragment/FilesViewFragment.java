/*
 * Shows the attachment list of one item and lets the user add files from the camera, a content
 * picker or a sound recorder, edit their titles and delete them. onActivityCreated takes the item
 * from the arguments, restores any saved lists, and either asks the server for the file list or
 * builds the list at once; initControls then binds mFiles to a FilesViewAdapter and wires every
 * button and row. The adapter, the dialogs and onActivityResult all work on the same mFiles list
 * object, so any change to it must be followed by a refresh of the list view. In "update" mode
 * each added, retitled or deleted entry is also appended to mRedoFiles with its add, update or
 * delete flag set. Thumbnails of local pictures are decoded by BitmapWorkerTask through a shared
 * LruCache, while server-held files are read from the file cache or downloaded by GetFileTask and
 * GetOtherFileTask.
 */
package com.co.aldefen.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.co.aldefen.models.SerializableFileInfo;
import com.co.aldefen.models.SerializableItem;
import com.co.aldefen.models.UserModel;
import com.co.aldefen.sococa.ApplicationData;
import com.co.aldefen.sococa.HttpConnectionManager;
import com.co.aldefen.sococa.PhotoViewActivity;
import com.co.aldefen.sococa.R;
import com.co.aldefen.sococa.SOCOCAClient;
import com.co.aldefen.task.LoadFilesTask;
import com.co.aldefen.task.LoginTask;
import com.co.aldefen.utils.BitmapUtils;
import com.co.aldefen.utils.CacheFileUtils;
import com.co.aldefen.utils.StorageUtils;
import com.co.aldefen.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment for one item's attachments; mItemParam must be present in the arguments, because
 * onActivityCreated reads its mode before any null check.
 */
public class FilesViewFragment extends Fragment {

	/**
	 * 作成時に参照する変数のキーを格納します
	 */
	public static final String ARGUMENT_NAME_ITEM_PARAM = "mItemParam";
	/**
	 * Key under which onSaveInstanceState stores mFiles and onActivityCreated reads it back,
	 * replacing the list taken from the arguments.
	 */
	public static final String ARGUMENT_NAME_FILE_INFO_LIST = "mFileInfoList";
	/**
	 * Key for mRedoFiles in the saved state; the value may be null, since that list is only
	 * created in "update" mode.
	 */
	public static final String ARGUMENT_NAME_REDO_FILE_INFO_LIST = "mRedoFileInfoList";

	public static final String TAG = FilesViewFragment.class.getSimpleName();

	/**
	 * Only the camera result takes this code; the gallery, files and mic buttons all share
	 * REQUEST_CODE_ATTACH_FILE, so a single branch of onActivityResult handles all three through
	 * the returned content URI.
	 */
	private static final int REQUEST_CODE_CAMERA = 10;
	private static final int REQUEST_CODE_ATTACH_FILE = 11;

	// 追加する添付ファイルの表示順のインデックス番号
	private int mOrderno = 1;
	/**
	 * The adapter holds this same list object, so adds and removes show up only after
	 * notifyDataSetChanged or after a new adapter is set.
	 */
	private ArrayList<SerializableFileInfo> mFiles; // 表示ファイルリスト
	/**
	 * Created only by initFiles in "update" mode and appended to on each add, title edit and
	 * delete, so an entry retitled twice is appended twice.
	 */
	private ArrayList<SerializableFileInfo> mRedoFiles; // 再更新用ファイルリスト
	private SerializableItem mItemParam;
	private FilesViewAdapter mFileViewAdapter;

	private View mFragmentLayout;
	/**
	 * Written by the long-click menu just before deleteFile runs, which reads the row to delete
	 * from here instead of taking a parameter.
	 */
	private int mCurrentIndex;
	private ListView mFileListView;

	private ActionMode mRecorderActionMode;

	// キャッシュ機構
	private LruCache<String, Bitmap> mMemoryCache;

	// プログレスダイアログ
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this fragment instance, with its lists and bitmap cache, when the activity is
		// re-created, instead of building a new one.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
		super.onCreateView(inflater, viewGroup, bundle);
		// The inflated root is kept so initControls can look up the buttons and list view later,
		// which may happen only after the server reply arrives.
		mFragmentLayout = inflater.inflate(R.layout.fragment_files_view, null);
		return mFragmentLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// キャッシュ機構を初期化
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};

		// Without arguments mItemParam stays null, and the mode checks below cannot work.
		Bundle args = getArguments();
		if (args != null) {
			mItemParam = (SerializableItem) args.getSerializable(ARGUMENT_NAME_ITEM_PARAM);
			mFiles = mItemParam.fileInfoList;
		}

		// 保存データがある場合は復旧
		if (savedInstanceState != null) {
			mFiles = (ArrayList<SerializableFileInfo>) savedInstanceState.getSerializable(ARGUMENT_NAME_FILE_INFO_LIST);
			mRedoFiles = (ArrayList<SerializableFileInfo>) savedInstanceState.getSerializable(ARGUMENT_NAME_REDO_FILE_INFO_LIST);
		}

		// 登録データが差し込まれない時は、サーバから取得する
		if (mItemParam.mode.equals("update") && !TextUtils.isEmpty(mItemParam.fileName) && mFiles.size() <= 0) {
			// The loading dialog is dismissed by loadFilesCompletionListener once the list has
			// arrived.
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage("ファイルダウンロード中…");
			mProgressDialog.show();
			SOCOCAClient client = new SOCOCAClient(getActivity().getApplicationContext());
			client.loadFileList(mItemParam.sid, loadFilesCompletionListener);
		} else {
			// In "add" mode initFiles is skipped, so mFiles stays the list from the arguments,
			// mRedoFiles stays null and mOrderno stays 1.
			if (!mItemParam.mode.equals("add")) {
				initFiles(mItemParam.fileInfoList);
			}
			// Must come after initFiles, because the adapter is built over whatever list mFiles
			// refers to at this point.
			initControls();
		}
	}

	/**
	 * Adopts the given list (null becomes empty), clears every entry's add, delete and update
	 * flags, and in "update" mode creates mRedoFiles and starts mOrderno after the last entry: if
	 * the last orderNo is 3, new files start at 4.
	 */
	private void initFiles(ArrayList<SerializableFileInfo> files) {
		mFiles = files;
		if (mFiles == null) {
			mFiles = new ArrayList<SerializableFileInfo>();
		}

		// 登録・削除フラグ・更新フラグの初期値をセット
		for (SerializableFileInfo fileInfo : mFiles) {
			// 追加ファイルのフラグ
			fileInfo.addFlg = false;
			// 削除ファイルのフラグ
			fileInfo.delFlg = false;
			// 更新ファイルのフラグ
			fileInfo.updateFlg = false;
		}

		if (mItemParam.mode.equals("update")) {
			// 変更・削除・追加されたアイテムを保持するリスト
			if (mRedoFiles == null) {
				mRedoFiles = new ArrayList<SerializableFileInfo>();
			}
			// 追加の開始順番を取得
			if (mFiles.size() >= 1) {
				mOrderno = mFiles.get(files.size() - 1).orderNo + 1;
			}
		}
	}

	/**
	 * Builds the adapter and sets up every click handler; it runs once the list is final, either
	 * from onActivityCreated or from the server callback.
	 */
	private void initControls() {
		// 協済登録のセクションの場合、マイクボタンを非表示にする
		if (ApplicationData.getInstance(getActivity().getApplicationContext()).getKmKyosaiFlag()) {
			mFragmentLayout.findViewById(R.id.micButton).setVisibility(View.GONE);
		}
		// アルバム表示ボタンを非表示にする
		mFragmentLayout.findViewById(R.id.galleryButton).setVisibility(View.GONE);

		mFileListView = (ListView) mFragmentLayout.findViewById(R.id.fileListView);

		mFileViewAdapter = new FilesViewAdapter(getActivity().getApplicationContext(), mFiles, mMemoryCache);
		mFileListView.setAdapter(mFileViewAdapter);

		mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/**
			 * ListViewのアイテムクリック
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// The picture test uses the extension of fileName here, while the adapter tests
				// the stored fileType.
				if (Utils.isPictureFile(StorageUtils.getFileType(mFiles.get(position).fileName))) {
					// 画像表示は写真だけのリストで数えるので、写真の中での位置を渡す
					int photoPosition = 0;
					for (int i = 0; i < position; i++) {
						if (Utils.isPictureFile(StorageUtils.getFileType(mFiles.get(i).fileName))) {
							photoPosition++;
						}
					}
					// サーバから取得したファイルリストを渡す
					mItemParam.fileInfoList = mFiles;
					Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
					intent.putExtra("itemParam", mItemParam);
					intent.putExtra("position", photoPosition);
					startActivity(intent);
				} else {
					SerializableFileInfo attachFileInfo = mFiles.get(position);
					String attachFileName = attachFileInfo.fileName;
					File cacheFile;
					// A non-empty sid marks a file held on the server, whose copy lives in the
					// file cache; otherwise fileName is already a local path. sid must not be
					// null.
					if (attachFileInfo.sid.length() !=0) {
						String cacheFileName = CacheFileUtils.getCacheName(attachFileName);
						String cacheFileDir = CacheFileUtils.getCacheDir(getActivity().getApplicationContext(), cacheFileName, "s");
						cacheFile = new File(cacheFileDir, cacheFileName);
					} else {
						cacheFile = new File(attachFileName);
					}
					// A missing file is fetched first; GetOtherFileTask then opens it in
					// onPostExecute, so both paths end in showOtherFile.
					if (!cacheFile.exists()) {
						GetOtherFileTask getFileTask = new GetOtherFileTask(attachFileInfo, cacheFile, getActivity(), mProgressDialog);
						getFileTask.execute();
					} else {
						showOtherFile(cacheFile);
					}
				}
			}
		});

		mFileListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			/**
			 * アイテムロングクリック(リードモードの場合は処理なし)
			 */
			@Override
			public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, final int position, long id) {
				// Returning false shows no menu and leaves the long click unconsumed, so read-only
				// items cannot be edited.
				if (mItemParam.readmode) {
					return false;
				}
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity()).setTitle("写真メニュー").setItems(new String[] { "タイトル編集", "削除" },
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Saves the row for deleteFile, which reads mCurrentIndex once the
								// user confirms.
								mCurrentIndex = position;
								switch (which) {
								case 0:
									editFileTitle(mCurrentIndex);
									break;

								case 1:
									deleteFile();
									break;

								default:
									break;
								}
							}
						});

				dialog.create().show();

				return true;
			}
		});

		mFragmentLayout.findViewById(R.id.cameraButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The camera activity reports back under REQUEST_CODE_CAMERA with the photo path
				// in the "filename" extra.
				Utils.startCameraActivity(getActivity(), FilesViewFragment.this, REQUEST_CODE_CAMERA);
			}
		});

		// Still wired, although initControls hides this button above.
		mFragmentLayout.findViewById(R.id.galleryButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// 選択画面を起動
				startActivityForResult(intent, REQUEST_CODE_ATTACH_FILE);
			}
		});

		mFragmentLayout.findViewById(R.id.filesButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setType("*/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// 選択画面を起動
				startActivityForResult(intent, REQUEST_CODE_ATTACH_FILE);
			}
		});

		mFragmentLayout.findViewById(R.id.micButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any recorder app that handles the standard record-sound action returns a content
				// URI, which is handled like a picked file.
				Intent intent = new Intent(android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION);
				try {
					startActivityForResult(intent, REQUEST_CODE_ATTACH_FILE);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), "対応するアプリケーションが存在しないため録音ができません。", Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(getActivity(), "システムエラーが発生しました。", Toast.LENGTH_SHORT).show();
					Log.e(TAG, e.getMessage(), e);
				}
			}
		});

		// リードモードの場合は、ツールバーを非表示にする
		if (mItemParam.readmode) {
			mFragmentLayout.findViewById(R.id.filesViewToolBarLayout).setVisibility(View.GONE);
		}
	}

	private void showOtherFile(File cacheFile) {
		String tmpFilePath = StorageUtils.getStorageTempDir().getPath() + "/" + cacheFile.getName();
		try {
			Utils.copyFile(cacheFile.getPath(), tmpFilePath, false);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + tmpFilePath), StorageUtils.file2MimeType(new File(tmpFilePath)));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
			Toast.makeText(getActivity(), "対応するアプリケーションが存在しないためこのファイルを開くことが出来ません。", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			Toast.makeText(getActivity(), "このファイルは開くことが出来ません。", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * タイトル編集ダイアログを表示
	 */
	private void editFileTitle(final int fileIndex) {
		// The field starts with the current title, so saving with no change still marks an
		// existing entry as updated.
		final EditText editView = new EditText(getActivity().getApplicationContext());
		editView.setTextColor(Color.BLACK);
		editView.setText(mFiles.get(fileIndex).title);
		final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle("写真タイトルの編集").setView(editView).setPositiveButton("編集", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SerializableFileInfo fileItem = mFiles.get(fileIndex);
				// タイトルを変更
				fileItem.title = editView.getText().toString();

				// Only entries already on the server are flagged and recorded; new entries (addFlg
				// true) are in mRedoFiles already and keep their add flag.
				if (mItemParam.mode.equals("update") && fileItem.addFlg != true) {
					// 更新フラグをセット
					fileItem.updateFlg = true;
					mRedoFiles.add(fileItem);
				}
			}
		}).setNegativeButton("キャンセル", null).create();

		// 編集項目にフォーカスが当たったタイミングで、ソフトキーボードを表示する
		editView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		alertDialog.show();
	}

	/**
	 * ファイル削除
	 */
	private void deleteFile() {
		AlertDialog.Builder closeConfirm = new AlertDialog.Builder(getActivity());
		closeConfirm.setTitle("写真の削除");
		closeConfirm.setMessage("選択された写真を削除します。\nよろしいですか？");
		closeConfirm.setPositiveButton("削除", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface, int paramInt) {
				// The entry leaves mFiles but stays in mRedoFiles with delFlg set and the add and
				// update flags cleared, so the removal is still recorded.
				if (mItemParam.mode.equals("update")) {
					// 削除したファイルをセット
					SerializableFileInfo fileInfo = mFiles.get(mCurrentIndex);
					fileInfo.delFlg = true;
					fileInfo.addFlg = false;
					fileInfo.updateFlg = false;
					mRedoFiles.add(fileInfo);
				}

				mFiles.remove(mCurrentIndex);
				// Sets a fresh adapter over the same list instead of notifying the existing one.
				mFileListView.setAdapter(new FilesViewAdapter(getActivity(), mFiles, mMemoryCache));
			}
		});
		closeConfirm.setNegativeButton("キャンセル", null);
		AlertDialog alertDialog = closeConfirm.create();
		alertDialog.show();
	}

	/**
	 * Resolves the picked content URI to a file path in up to three steps: the MediaStore DATA
	 * column, then the URI's own path if the query gives no cursor, then on KitKat and later the
	 * images table row whose _id is the document id after its last colon ("image:42" gives "42").
	 * Errors are logged and null is returned.
	 */
	@SuppressLint("NewApi")
	private String getIntentFilePath(int requestCode, int resultCode, Intent data) {
		String srcfilePath = null;

		ContentResolver cr = getActivity().getContentResolver();
		String[] columns = new String[] { MediaStore.MediaColumns.DATA };
		Cursor c = cr.query(data.getData(), columns, null, null, null);

		try {
			if (c == null) {
				srcfilePath = data.getData().getPath();
			} else {
				// Reads the DATA column of the first row, which can be null for URIs with no file
				// behind them, and that leads to the fallback below.
				c.moveToFirst();
				srcfilePath = c.getString(0);
			}

			if (srcfilePath == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				String[] strSplittedDocId = DocumentsContract.getDocumentId(data.getData()).split(":");
				String strId = strSplittedDocId[strSplittedDocId.length - 1];
				Cursor crsCursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media.DATA }, "_id=?",
						new String[] { strId }, null);
				crsCursor.moveToFirst();
				srcfilePath = crsCursor.getString(0);
				crsCursor.close();
			}
		} catch (Exception e) {
			Log.d("ERR", e.getMessage());
		} finally {
			// The first cursor is always closed here; the fallback cursor is closed inside the
			// try.
			if (c != null) {
				c.close();
			}
		}
		return srcfilePath;
	}

	/**
	 * Adds the photo or picked file as a new entry with the next orderNo, records it in mRedoFiles
	 * when updating, refreshes the list and may open the title editor at once.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_CAMERA && resultCode == Activity.RESULT_OK) {
			// A local path written by the camera activity; the orientation extra is read but not
			// used.
			String filename = data.getStringExtra("filename");
			data.getStringExtra("screenOrientation");

			// When the setting is on, the photo is copied to the public directory and registered
			// with MediaStore, and the entry then points at that public copy.
			if (ApplicationData.getInstance(getActivity().getApplicationContext()).isTakePhotoSave()) {
				File file = new File(filename);
				String newFilePath = StorageUtils.getExternalPublicMyDir().getPath() + "/" + file.getName();
				try {
					Utils.copyFile(filename, newFilePath, true);
				} catch (IOException e) {
					e.printStackTrace();
				}
				Uri uri = Uri.fromFile(new File(newFilePath));
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.ImageColumns.TITLE, uri.getLastPathSegment());
				values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, uri.getLastPathSegment());
				values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
				values.put(MediaStore.Images.ImageColumns.DATA, uri.getPath());
				values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
				getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				filename = newFilePath;
			}

			SerializableFileInfo attachFile = new SerializableFileInfo();
			attachFile.fileName = filename;
			// Camera entries are always marked "jpg", which is also what makes the adapter treat
			// them as pictures.
			attachFile.fileType = "jpg";
			// Takes the current number and then advances it, so the next file gets one more: 4
			// here, then 5.
			attachFile.orderNo = mOrderno;
			// 追加フラグをセット
			attachFile.addFlg = true;
			mOrderno++;

			// A new file for an existing item carries that item's id parsed from sid and is
			// recorded for the next update.
			if (mItemParam.mode.equals("update")) {
				// 追加ファイルのアイテムIDを設定
				attachFile.itemid = Utils.str2Int(mItemParam.sid);
				// 再更新用リストに追加
				mRedoFiles.add(attachFile);
			}
			mFiles.add(attachFile);

			updateFileListView();

			// 写真のタイトル編集
			if (ApplicationData.getInstance(getActivity().getApplicationContext()).isEditTitleFileAttachment()) {
				// The new entry was appended, so its index is size - 1.
				editFileTitle(mFiles.size() - 1);
			}
		}

		// ファイル添付(アルバム・ファイル・録音)
		if (requestCode == REQUEST_CODE_ATTACH_FILE && resultCode == Activity.RESULT_OK && data != null) {
			String fileType;
			String cacheFileName; // キャッシュフォルダに保存されるファイル名(ユニーク名)
			String cacheFileDir; // キャッシュフォルダのベースディレクトリ
			String cacheFilePath;
			String srcfilePath = getIntentFilePath(requestCode, resultCode, data);
			if (srcfilePath != null) {
				fileType = StorageUtils.getFileType(srcfilePath);
				// The cache name is a timestamp in the format yyyyMMddHHmmss plus the source
				// extension, passed through getCacheName, so a later pick does not reuse the same
				// name.
				cacheFileDir = CacheFileUtils.getCacheDir(getActivity().getApplicationContext(), srcfilePath, "img");
				cacheFileName = CacheFileUtils.getCacheName(Utils.getDateTime("yyyyMMddHHmmss") + "." + fileType);
				// Joined with no separator added, so the directory from getCacheDir must already
				// end with one.
				cacheFilePath = cacheFileDir + cacheFileName;
				if (srcfilePath.startsWith("file://")) {
					try {
						URI uri = new URI(srcfilePath);
						srcfilePath = uri.getPath();
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}
				try {
					Utils.copyFile(srcfilePath, cacheFilePath, false);
				} catch (Exception e) {
					// On a failed copy nothing is added and the method returns at once.
					Toast.makeText(getActivity(), "ファイルの取得に失敗しました。" + srcfilePath, Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				Toast.makeText(getActivity(), "ファイルの取得に失敗しました。" + srcfilePath, Toast.LENGTH_SHORT).show();
				return;
			}

			// The entry is added only when the copy really exists, so the list never points at a
			// missing cache file.
			if (new File(cacheFilePath).exists()) {
				SerializableFileInfo attachFile = new SerializableFileInfo();
				attachFile.fileName = cacheFilePath;
				attachFile.fileType = fileType;
				attachFile.orderNo = mOrderno;
				// 追加フラグをセット
				attachFile.addFlg = true;
				mOrderno++;

				if (mItemParam.mode.equals("update")) {
					// 追加ファイルのアイテムIDを設定
					attachFile.itemid = Utils.str2Int(mItemParam.sid);
					// 再更新用リストに追加
					mRedoFiles.add(attachFile);
				}
				mFiles.add(attachFile);

				updateFileListView();

				// 写真以外も同様にタイトルを編集する
				if (ApplicationData.getInstance(getActivity().getApplicationContext()).isEditTitleFileAttachment()) {
					editFileTitle(mFiles.size() - 1);
				}

			}
		}
	}

	/**
	 * Saves both lists under the same keys that onActivityCreated reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(ARGUMENT_NAME_FILE_INFO_LIST, mFiles);
		outState.putSerializable(ARGUMENT_NAME_REDO_FILE_INFO_LIST, mRedoFiles);
	}

	/**
	 * Returns the live list, not a copy, so callers see later edits and their changes reach the
	 * adapter.
	 */
	public ArrayList<SerializableFileInfo> getFileList() {
		return mFiles;
	}

	/**
	 * リストをサーバから取得した場合のCompletionListener
	 */
	LoadFilesTask.OnLoadFilesCompletionListener loadFilesCompletionListener = new LoadFilesTask.OnLoadFilesCompletionListener() {
		@Override
		public void onLoadCompletion(LoadFilesTask.LoadFilesResult result) {
			if (getActivity() != null) {
				if (result.isAuthExpired()) {
					UserModel user = Utils.createUserFromPreferenceData(getActivity().getApplicationContext());
					SOCOCAClient client = new SOCOCAClient(getActivity().getApplicationContext());
					client.doLogin(user.getAccount(), user.getPassword(), new LoginTask.OnLoginFinishedListener() {
						@Override
						public void onLoginFinished(LoginTask.LoginResult loginResult) {
							if (getActivity() != null && loginResult.isLoginSeccesful()) {
								SOCOCAClient client = new SOCOCAClient(getActivity().getApplicationContext());
								client.loadFileList(mItemParam.sid, loadFilesCompletionListener);
							}
						}
					});
				} else {
					initFiles(result.getLoadedFiles());
					initControls();
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Redraws rows on return from other screens, such as the photo viewer, that were given the
		// same list.
		updateFileListView();
	}

	/**
	 * ファイルリストのカレントの描画更新
	 */
	public void updateFileListView() {
		if (mFileListView != null) {
			if (mFileViewAdapter != null) {
				if (mFileListView.getAdapter() == null) {
					mFileListView.setAdapter(mFileViewAdapter);
				}
				mFileViewAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Finds the decode task bound to an ImageView through its AsyncDrawable; any other drawable,
	 * or a null view, gives null.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Placeholder drawable that stands in the row while a decode runs and links the view to that
	 * task; the weak reference does not keep a finished task alive.
	 */
	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	/**
	 * Decodes a local image scaled to the display size, stores it in the shared cache under its
	 * path, and shows it only if the view still belongs to this task.
	 */
	static class BitmapWorkerTask extends AsyncTask<String, Integer, Bitmap> {
		private Context mContext;
		private WeakReference<ImageView> mImageViewWeakReference;
		private String mLoadFilePath;
		private LruCache<String, Bitmap> mMemoryCache;

		public BitmapWorkerTask(Context context, String loadFilePath, ImageView imageView, LruCache<String, Bitmap> memoryCache) {
			mContext = context;
			mLoadFilePath = loadFilePath;
			mMemoryCache = memoryCache;
			mImageViewWeakReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			final int displayWidth = Utils.getDisplayWidth(mContext);
			final int displayHeight = Utils.getDisplayHeight(mContext);
			Bitmap imageBitmap = BitmapUtils.decodeBitmapFromFile(mLoadFilePath, displayWidth, displayHeight);
			if (imageBitmap != null) {
				// Runs on the background thread; LruCache methods are synchronized, and entries
				// over cacheSize push out the least recently used ones.
				mMemoryCache.put(mLoadFilePath, imageBitmap);
			}
			return imageBitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			if (mImageViewWeakReference != null && result != null) {
				final ImageView imageView = mImageViewWeakReference.get();
				final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
				// A recycled row gets a new AsyncDrawable or a cached bitmap, so a task that no
				// longer matches leaves the view alone.
				if (this == bitmapWorkerTask && imageView != null) {
					imageView.setImageBitmap(result);
				}
			}
		}
	}

	/**
	 * Builds rows from the list it is given: a thumbnail or file-type icon, then date, title and
	 * file name, each hidden when empty.
	 */
	public static class FilesViewAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mLayoutInflater;
		private ArrayList<SerializableFileInfo> mFiles;
		private LruCache<String, Bitmap> mMemoryCache;
		private LinearLayout.LayoutParams mLayoutParams;

		public FilesViewAdapter(Context context, ArrayList<SerializableFileInfo> files, LruCache<String, Bitmap> memoryCache) {
			mContext = context;
			mFiles = files;
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMemoryCache = memoryCache;
			mLayoutParams = new LinearLayout.LayoutParams(0, 0);
		}

		@Override
		public int getCount() {
			return mFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return mFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids change when a row above is removed.
			return position;
		}

		public void setFiles(ArrayList<SerializableFileInfo> files) {
			this.mFiles = files;
		}

		public ArrayList<SerializableFileInfo> getFiles() {
			return mFiles;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.list_row_file, null);
				holder = new ViewHolder();
				holder.thumbnailFrameLayout = (FrameLayout) convertView.findViewById(R.id.thumbnailFrameLayout);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
				holder.thumbnailImageView = (ImageView) convertView.findViewById(R.id.thumbnailImageView);
				holder.datetimeTextView = (TextView) convertView.findViewById(R.id.datetimeTextView);
				holder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
				holder.fileNameTextView = (TextView) convertView.findViewById(R.id.fileNameTextView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// GetFileTask compares this tag at the end of a download to tell whether the row has
			// been reused for another entry.
			holder.thumbnailImageView.setTag(position); // ローディング中（画像表示前）に画像表示したいものが変わってしまった場合の対応ロジックと紐付いている
			Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.imageview_fadein);
			holder.thumbnailImageView.setAnimation(anim);

			SerializableFileInfo fileInfo = mFiles.get(position);
			// 写真ファイル
			if (Utils.isPictureFile(fileInfo.fileType)) {
				holder.thumbnailFrameLayout.setVisibility(View.VISIBLE);
				// サーバーに上がっているファイルを表示
				if (fileInfo.sid.length() != 0) {
					holder.thumbnailImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					GetFileTask getFileTask = new GetFileTask(holder.thumbnailImageView, fileInfo, mContext, holder.progressBar);
					getFileTask.execute();
				} else {
					// A local entry is shown as a picture only if the extension of its path is a
					// picture type too, and only if the file exists.
					String fileType = StorageUtils.getFileType(fileInfo.fileName);
					if (Utils.isPictureFile(fileType)) {
						Context context = convertView.getContext();

						File resourceFile = new File(fileInfo.fileName);
						if (resourceFile.exists()) {
							Bitmap imageBitmap = mMemoryCache.get(resourceFile.getPath());
							if (imageBitmap != null) {
								Log.d(TAG, "get Bitmap is Cache");
								holder.thumbnailImageView.setImageBitmap(imageBitmap);
							} else {
								BitmapWorkerTask task = new BitmapWorkerTask(context, resourceFile.getPath(), holder.thumbnailImageView, mMemoryCache);
								// The gallery icon is shown until the decode finishes and replaces
								// it.
								Bitmap loadingBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_action_gallery);
								final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), loadingBitmap, task);
								holder.thumbnailImageView.setImageDrawable(asyncDrawable);
								task.execute();
							}
						}
					}
				}
			} else if (TextUtils.equals(fileInfo.fileType, "pdf")) {
				Resources r = mContext.getResources();
				Bitmap thumbnailBitmap = BitmapFactory.decodeResource(r, R.drawable.pdf_icon);
				holder.thumbnailImageView.setImageBitmap(thumbnailBitmap);
			} else {
				Resources r = mContext.getResources();
				Bitmap thumbnailBitmap = BitmapFactory.decodeResource(r, R.drawable.ic_menu_attachment);
				holder.thumbnailImageView.setImageBitmap(thumbnailBitmap);
			}

			if (TextUtils.isEmpty(fileInfo.dateTime)) {
				holder.datetimeTextView.setVisibility(View.GONE);
			} else {
				holder.datetimeTextView.setVisibility(View.VISIBLE);
				holder.datetimeTextView.setText(fileInfo.dateTime);
			}

			if (TextUtils.isEmpty(fileInfo.title)) {
				holder.titleTextView.setVisibility(View.GONE);
			} else {
				holder.titleTextView.setVisibility(View.VISIBLE);
				holder.titleTextView.setText(fileInfo.title);
			}

			// Only the last path segment is shown, e.g. "a.jpg" for "/x/y/a.jpg"; an empty result
			// hides the field.
			String fileName = "";
			try {
				File attachFile = new File(fileInfo.fileName);
				fileName = attachFile.getName();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
			if (TextUtils.isEmpty(fileName)) {
				holder.fileNameTextView.setVisibility(View.GONE);
			} else {
				holder.fileNameTextView.setVisibility(View.VISIBLE);
				holder.fileNameTextView.setText(fileName);
			}

			return convertView;
		}

		public static class ViewHolder {
			FrameLayout thumbnailFrameLayout;
			ProgressBar progressBar;
			ImageView thumbnailImageView;
			TextView datetimeTextView;
			TextView titleTextView;
			TextView fileNameTextView;
		}
	}

	/**
	 * Gets the bytes of a server-held file for a row, from the file cache if present or else by
	 * HTTP, then decodes a thumbnail or uses a file-type icon on the UI thread.
	 */
	public static class GetFileTask extends AsyncTask<String, Void, byte[]> {

		public final static String TAG = GetFileTask.class.getSimpleName();
		private ImageView imageView;
		private SerializableFileInfo fileInfo;
		private Context mContext;
		private String tag;
		private ProgressBar mProgressBar;
		private int inSampleSize;
		private String fileType;

		public GetFileTask(ImageView imageView, SerializableFileInfo fileInfo, Context context, ProgressBar progressBar) {
			this.imageView = imageView;
			// Takes the row position that getView set as the tag, so the tag must already be set
			// when this is built.
			this.tag = imageView.getTag().toString();
			this.fileInfo = fileInfo;
			mContext = context;
			mProgressBar = progressBar;
			fileType = StorageUtils.getFileType(this.fileInfo.fileName);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected byte[] doInBackground(String... urls) {
			try {
				// A cache hit skips the network; a miss downloads the file and writes it to the
				// cache for the next time the row is drawn.
				byte[] fileBytes = CacheFileUtils.readCacheFile(mContext, this.fileInfo.fileName, "s");
				if (fileBytes == null) {
					String url = Utils.getUriPhotofiles2(mContext);

					HashMap<String, String> params = new HashMap<String, String>();
					params.put("id", String.valueOf(this.fileInfo.itemid));
					params.put("fid", this.fileInfo.id);
					String getFileName = null;
					if (Utils.isPictureFile(fileType)) {
						// 写真ファイルは縮小版の「s_」付のファイル取得
						getFileName = "s_" + this.fileInfo.fileName;
					} else {
						getFileName = this.fileInfo.fileName;
					}
					params.put("filename", getFileName);
					HttpConnectionManager httpConnMgr = new HttpConnectionManager(mContext, url, params, Utils.createCookieFromPreferenceData(mContext));
					fileBytes = httpConnMgr.executeGetBytes();
					CacheFileUtils.writeCacheFile(mContext, this.fileInfo.fileName, "s", fileBytes);
				}
				return fileBytes;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}

			return null;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			mProgressBar.setVisibility(View.INVISIBLE);

			// Only fills the view if it still shows the row this task began for; the progress bar
			// is hidden either way.
			if (tag.equals(imageView.getTag().toString())) {
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.imageview_fadein);
				imageView.setAnimation(anim);

				if (result != null) {
					Bitmap thumbnailBitmap = null;
					inSampleSize = 1;
					// 縮小版がないファイルタイプだけ、アイコンを取得
					if (!Utils.isPictureFile(fileType)) {
						thumbnailBitmap = BitmapUtils.getFileIcon(mContext, fileType);
						inSampleSize = BitmapUtils.getSampleSize(result, imageView.getWidth(), imageView.getHeight());
					}

					BitmapFactory.Options option = new BitmapFactory.Options();

					// Up to 20 decode attempts, catching Errors such as OutOfMemoryError. After
					// failure i the sample size becomes i + 1, so the tries run 1, 1, 2, 3 and so
					// on, each decoding at a smaller scale.
					for (int i = 0; i < 20; i++) {
						try {
							option.inSampleSize = inSampleSize;
							if (thumbnailBitmap == null) {
								thumbnailBitmap = BitmapFactory.decodeByteArray(result, 0, result.length, option);
							}
						} catch (Error e) {
							Log.e(TAG, e.getMessage(), e);
						}
						if (thumbnailBitmap != null || option.mCancel) {
							break;
						}
						inSampleSize = i + 1;// エラーの場合にインクリメントしてリトライする
					}

					// Can receive null when every attempt failed; the drawable is then cast to
					// BitmapDrawable to turn on antialiasing.
					imageView.setImageBitmap(thumbnailBitmap);
					BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
					drawable.setAntiAlias(true);
				} else {
					imageView.setImageResource(R.drawable.pict_notfound);
				}
			}
		}
	}

	/**
	 * Inner, not static, because it uses the fragment's mProgressDialog and showOtherFile: it
	 * fetches the full file (not the small form) from the cache or the server, then opens
	 * mCacheFile.
	 */
	public class GetOtherFileTask extends AsyncTask<String, Void, byte[]> {
		private SerializableFileInfo fileInfo;
		private Context mContext;
		private File mCacheFile;

		public GetOtherFileTask(SerializableFileInfo fileInfo, File cacheFile, Context context, ProgressDialog progress) {
			this.fileInfo = fileInfo;
			mContext = context;
			mCacheFile = cacheFile;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Replaces the fragment's mProgressDialog with one that cannot be cancelled, so the
			// user waits for the download to finish.
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage("ダウンロード中");
			mProgressDialog.show();
		}

		@Override
		protected byte[] doInBackground(String... urls) {
			byte[] bytes = null;
			try {
				bytes = CacheFileUtils.readCacheFile(mContext, this.fileInfo.fileName, "img");
				if (bytes == null) {
					String url = Utils.getUriPhotofiles2(mContext);
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("id", String.valueOf(this.fileInfo.itemid));
					params.put("fid", this.fileInfo.id);
					params.put("filename", this.fileInfo.fileName);
					HttpConnectionManager httpConnMgr = new HttpConnectionManager(mContext, url, params, Utils.createCookieFromPreferenceData(mContext));
					bytes = httpConnMgr.executeGetBytes();
					CacheFileUtils.writeCacheFile(mContext, this.fileInfo.fileName, "img", bytes);
				}
			} catch (Exception e) {
				Log.v("ERR", "" + e);
				bytes = null;
			}
			return bytes;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			// Closes the dialog and opens the cache file whatever the result; showOtherFile shows
			// a toast if the copy or the viewer fails.
			mProgressDialog.dismiss();
			showOtherFile(mCacheFile);
		}
	}
}
