/*
 * Shows a Google map of items around the camera center, fetched through SOCOCAClient within a
 * radius chosen from the menu, and draws them as pins inside a circle of that radius. A place-name
 * box, filled by typing or by speech recognition, is geocoded to pan the camera. Tapping a pin or
 * the list button opens a dialog of items, and the chosen one is converted to a SerializableItem
 * and passed to the hosting activity's OnItemSelectedListener. The shared state is googleMap (null
 * when map setup failed, so entry points check it), mSerializableItems (the last loaded result,
 * indexed by each marker's snippet) and the single mProgressDialog field that every progress
 * display reuses. onActivityCreated must run createMap before any refresh, and each successful
 * load replaces the list before loadPinItems redraws the markers from it.
 */
package com.co.aldefen.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.co.aldefen.models.ItemModel;
import com.co.aldefen.models.SerializableItem;
import com.co.aldefen.models.UserModel;
import com.co.aldefen.sococa.ApplicationData;
import com.co.aldefen.sococa.KindIconFileSelector;
import com.co.aldefen.sococa.R;
import com.co.aldefen.sococa.SOCOCAClient;
import com.co.aldefen.task.AsyncTaskResult;
import com.co.aldefen.task.LoadItemListTask;
import com.co.aldefen.task.LoginTask;
import com.co.aldefen.utils.BitmapUtils;
import com.co.aldefen.utils.EditTextInsideButton;
import com.co.aldefen.utils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 周辺検索の地図を表示するクラス
 */
public class InfoAroundMapFragment extends Fragment
                                	implements LocationListener, GoogleMap.OnMarkerClickListener {

	public static final String TAG = InfoAroundMapFragment.class.getSimpleName();
	private GoogleMap googleMap;
	private LocationManager mLocationManager;
	/**
	 * Request code for the speech recognizer; onActivityResult matches on it, and any other code
	 * goes to the superclass.
	 */
	private static final int REQUEST_CODE_MIC = 0;
	/**
	 * Set in onAttach only when the activity implements the interface; while it is null, choosing
	 * an item in either list dialog does nothing.
	 */
	private OnItemSelectedListener mOnItemSelectedListener;
    /**
     * Replaced by a new dialog on every show; the load listener and hideProgressDialog dismiss
     * whichever instance the field holds at that moment.
     */
    private ProgressDialog mProgressDialog;

    // MenuIDの定義
    private static final int MENU_ID_SETFLT = 0;
    /**
     * These IDs are both the item IDs passed to menu.add and the cases switched on in
     * onOptionsItemSelected.
     */
    private static final int MENU_ID_UPDATE_OVERLAY = 1;
    private static final int MENU_ID_SEARCH = 2;

    private Menu mMenu;

	// ピンの表示に必要
	private int mIconWidth;
	/**
	 * Both sizes are overwritten for each pin in loadPinItems, so they hold the last drawn icon's
	 * scaled size and stay 0 until pins exist; isShowListDialog derives its overlap window from
	 * them.
	 */
	private int mIconHeight;

	// 一覧表示に必要
	private ArrayList<ItemModel> mSerializableItems = null;
	/**
	 * Set true when a request is sent by startRefresh and false only after a successful load has
	 * been stored.
	 */
	private boolean mIsLoading;

	// 自現在地更新用
	MyLocationSource myLocation;

    @Override
	public void onAttach(Activity activity) {
        super.onAttach(activity);
		// The cast runs only when the activity implements the interface, so a host that does not
		// implement it simply receives no selections.
		if (activity instanceof OnItemSelectedListener)
			this.mOnItemSelectedListener = (OnItemSelectedListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
			Bundle bundle) {
		super.onCreateView(inflater, viewGroup, bundle);
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		return inflater.inflate(R.layout.fragment_map_info_around, viewGroup, false);
	}

	@Override
	public void onActivityCreated(Bundle saveInstanceState) {
		super.onActivityCreated(saveInstanceState);
		getActivity().setTitle("周辺検索");

		// On tablets the activity's second fragment area is hidden so this map gets the space.
		if (Utils.isTablet(getActivity().getApplicationContext())) {
			getActivity().findViewById(R.id.fragmentSpace2).setVisibility(View.GONE);
		}

		// Must run before the null check below, because it is the only place googleMap is
		// assigned.
		createMap();

		// With no map, the search bar and list button are hidden and the method returns before any
		// listener is set or any load starts, since all of those use googleMap.
		if (googleMap == null) {
			getView().findViewById(R.id.layoutSearchGeoPoint).setVisibility(View.INVISIBLE);
			getView().findViewById(R.id.itemListButton).setVisibility(View.INVISIBLE);
			return;
		}

		// デフォルトズーム位置変更
		ApplicationData applicationData = ApplicationData.getInstance(getActivity().getApplicationContext());
		float latitude = applicationData.getCurrentLocationLatitude();
		float longitude = applicationData.getCurrentLocationLongitude();
		// The camera starts at the last stored current location with the zoom saved by onPause, so
		// reopening the screen restores the previous zoom.
		CameraPosition camerapos = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(applicationData.getInfoAroundMapZoomLevel()).build();
		googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camerapos));

		View view = getView();
		EditTextInsideButton searchTextButton = (EditTextInsideButton)view.findViewById(R.id.editTextAddress);
        /** 音声入力ボタン */
        Button buttonMicSearch = (Button) view.findViewById(R.id.buttonMicSearch);
        searchTextButton.setBtnOk(buttonMicSearch);
        buttonMicSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the system speech recognizer with a free-form model; the phrases come
                // back in onActivityResult under REQUEST_CODE_MIC.
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT,"お話ください");
                startActivityForResult(intent, REQUEST_CODE_MIC);
            }
        });

		view.findViewById(R.id.itemListButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no loaded items the list dialog is not opened and a short toast is shown
				// instead.
				if (mSerializableItems == null || mSerializableItems.size() == 0) {
					Toast.makeText(getActivity(), "表示するデータがありません", Toast.LENGTH_SHORT).show();
					return;
				}
				// The progress dialog is shown first and the list dialog is built 100 ms later on
				// the main thread; showAllItemListDialog closes the progress dialog once its own
				// dialog is shown.
				showProgressDialog(null);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showAllItemListDialog();
					}
				}, 100);
			}
		});
		view.findViewById(R.id.imageButtonSearchGeoPoint).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// プログレスダイアログを表示し、0.1秒後に検索する
				showProgressDialog("検索中");
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						showLocationList();
					}
				}, 100);
			}
		});
		// 設定項目「エンターキーでも検索ボタンが押される」
		Utils.setEditTextKeyDownEvent((EditText)view.findViewById(R.id.editTextAddress));
		// Connectivity defaults to true when there are no arguments or the key is absent, so a
		// normal load is started.
		Bundle args = getArguments();
		boolean isConnected = true;
		if (args != null) {
		    // ネットワーク接続状態を引数から取り出す
		    isConnected = args.getBoolean("argsIsConnected", true);
		}
		if (isConnected) {
		    startRefresh();
		} else {
	        startRefreshFromCache();
		}
	}

	private void showLocationList() {
		// Geocodes the typed text on the calling thread for up to 10 matches. Zero matches gives a
		// toast, one pans the camera directly, and more open a choice dialog whose labels join
		// admin area, locality, sub-admin area and feature name through Utils.getAddressString.
		String placeName = ((EditText)getView().findViewById(R.id.editTextAddress)).getText().toString();
		Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
		try {
			final List<Address> addrList = geocoder.getFromLocationName(placeName, 10);
			if (addrList.isEmpty()) {
				Toast.makeText(getActivity(), "該当する場所が見つかりませんでした", Toast.LENGTH_SHORT).show();
			} else if (addrList.size() == 1) {
				startAnimateCamera(addrList.get(0));
			} else {
				// リスト表示
				ArrayList<String> selAddressList = new ArrayList<String>();
				for (Address address : addrList) {
					String listAddressStr = "";
					listAddressStr += Utils.getAddressString(address.getAdminArea(), false);
					listAddressStr += Utils.getAddressString(address.getLocality(), false);
					listAddressStr += Utils.getAddressString(address.getSubAdminArea(), true);
					listAddressStr += Utils.getAddressString(address.getFeatureName(), true);
					selAddressList.add(listAddressStr);
				}
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity()) ;
				alert.setTitle("検索結果");
				// The labels are built in the same order as addrList, so the clicked index idx
				// selects the matching Address.
				alert.setItems(selAddressList.toArray(new String[]{}), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int idx) {
                        startAnimateCamera(addrList.get(idx));
                    }
                });
				alert.setNegativeButton("キャンセル", null);
				alert.show();
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			Toast.makeText(getActivity(), "サーバとの通信に失敗したため、検索ができませんでした。" + "\n" + "通信状態を確認して再度検索をしてください。", Toast.LENGTH_LONG).show();
		}
		// Runs on every path, including the exception path, closing the dialog opened by the
		// search button before the 100 ms delay.
		hideProgressDialog();

        // The keyboard is hidden only when some view has focus, because its window token is
        // needed.
        if (getActivity().getCurrentFocus() != null) {
    		// 余計なキーボードを閉じる
            InputMethodManager imm =  (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
	}

	private void startAnimateCamera(Address address) {
		startAnimateCamera(address.getLatitude(), address.getLongitude());
	}
	/**
	 * newLatLng pans without changing the zoom; panning does not reload items, which happens only
	 * through startRefresh.
	 */
	private void startAnimateCamera(double latitude, double longitude) {
		googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
	}

	// 地図の生成
	private void createMap() {
		// The inner map fragment is looked up in the child fragment manager because it is nested
		// in this fragment's layout.
		SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map3);

		// Utils.setMapTransparent receives the map fragment's view group before the map is
		// requested.
		Utils.setMapTransparent((ViewGroup) mapFragment.getView());

		// Any exception during setup is caught with no action, so callers can tell failure only by
		// googleMap being null.
		try {
			googleMap = mapFragment.getMap();
			if (googleMap != null) {
				// 位置情報
				mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

				/** Frag保持 */
				mapFragment.setRetainInstance(true);

				// マップタイブ
				googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

				// The blue my-location dot comes from the map itself; it does not depend on this
				// fragment's LocationListener callbacks.
				googleMap.setMyLocationEnabled(true); // 自現在地表示
				googleMap.setOnMarkerClickListener(this);
				googleMap.setIndoorEnabled(false); // 屋内マップを無効に
			}
		} catch (Exception e) {
		}
	}

	// 自現在地更新用
	private class MyLocationSource implements LocationSource {
		/**
		 * Receives the listener from activate; setLatLng may be called only after activate, and it
		 * forces accuracy to 0 before forwarding the location.
		 */
		private OnLocationChangedListener mListener;
		@Override
		public void activate(OnLocationChangedListener listener) {
			mListener = listener;
		}
		@Override
		public void deactivate() {
		}
		public void setLatLng(Location location) {
			location.setAccuracy(0);
			mListener.onLocationChanged(location);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// GPS updates are requested with a 0 ms minimum time and a 0 m minimum distance and
		// removed in onPause, so they run only while the fragment is resumed.
		if (googleMap != null) {
			// 現在地設定
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					0, 0, this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (googleMap != null) {
			mLocationManager.removeUpdates(this);
			// The current zoom is saved here and read back in onActivityCreated for the next
			// camera setup.
			ApplicationData.getInstance(getActivity().getApplicationContext()).setInfoAroundMapZoomLevel(googleMap.getCameraPosition().zoom);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// 地図のフラグメントを取り除く
		try {
			// The map fragment is found through the activity's manager and removed with a new
			// transaction; an IllegalStateException, such as a commit after state is saved, is
			// caught and ignored.
			SupportMapFragment f = (SupportMapFragment)getActivity().getSupportFragmentManager().findFragmentById(R.id.map3);
			if (f != null)
				getFragmentManager().beginTransaction().remove(f).commit();
		} catch (IllegalStateException e) {
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    switch(requestCode) {
	      case REQUEST_CODE_MIC:
	        try {
	          // 認識結果を表示するダイアログを表示する
	            final ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity()) ;
			    alert.setTitle("検索結果");
			    alert.setItems(results.toArray(new String[]{}), new DialogInterface.OnClickListener(){
			     public void onClick(DialogInterface dialog, int idx) {
			      final EditText editText = (EditText) getView().findViewById(R.id.editTextAddress);
			      // The chosen phrase is appended to the existing text rather than replacing it,
			      // and the cursor moves to the end.
			      final String inputText = editText.getText().toString() + results.get(idx);
			      editText.setText(inputText);
			      editText.setSelection(inputText.length());
			     }
			    });
			    alert.setNegativeButton("キャンセル", null);
			    alert.show();
	        }
	        catch (Exception ex){
	          Log.e(TAG, ex.getMessage(), ex);
	        }
	        break;
	      default:
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	  }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // メニューの生成
        mMenu = menu;
        // clear removes every item in the menu, including any added by the activity, before the
        // two items below are added.
        mMenu.clear();

        // 更新
        MenuItem itemUpdate = menu.add(Menu.NONE, MENU_ID_UPDATE_OVERLAY, 2, "更新");
        MenuItemCompat.setShowAsAction(itemUpdate, MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // 第1引数：グループID
        // 第2引数：アイテムID（0から）
        // 第3引数：表示順（1から）
        // 第4引数：表示テキスト
        MenuItem itemSetflt = menu.add(Menu.NONE, MENU_ID_SETFLT, 1, "範囲設定");
        MenuItemCompat.setShowAsAction(itemSetflt, MenuItem.SHOW_AS_ACTION_IF_ROOM);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case MENU_ID_SETFLT:
                // 選択肢
                String[] selectStrings = new String[]{"100m", "300m", "500m", "1km"};

                // 現在のinfoAroundMapFltIndexを選択状態にする
                int currentIndex = ApplicationData.getInstance(getActivity().getApplicationContext()).getInfoAroundMapFltIndex();

                // ダイアログ表示のためのビルダー
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("データ取得範囲設定")
                        // ラジオボタン選択時のリスナの登録
                        .setSingleChoiceItems(selectStrings, currentIndex, new DialogInterface.OnClickListener() {
                            // リスナのメソッド
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // For example, choosing "500m" gives which 2, which stores index 2
                                // and value 500 and then reloads, so the new circle has a 500 m
                                // radius.
                                ApplicationData applicationData = ApplicationData.getInstance(getActivity().getApplicationContext());
                                // whichには選択されたラジオボタンのインデックスが入ってきます
                                applicationData.setInfoAroundMapFltIndex(which);
                                // 実際に設定する値
                                int fltValueCount = 4;
                                int[] fltValues = new int[fltValueCount];
                                fltValues[0] = 100;
                                fltValues[1] = 300;
                                fltValues[2] = 500;
                                fltValues[3] = 1000;
                                applicationData.setInfoAroundMapFltValue(fltValues[which]);
                                // データ更新
                                startRefresh();
                                // ダイアログを閉じる
                                dialog.dismiss();
                            }
                        })
                        .show();
                break;

            case MENU_ID_UPDATE_OVERLAY:
                startRefresh();
                break;

            default:
        }
        // The superclass result is returned even for items handled here.
        return super.onOptionsItemSelected(item);
    }

	/**
	 * Builds one search request around the current camera center using the stored radius, kind IDs
	 * and target user. The result arrives in mOnLoadItemListCompletionListener, which owns closing
	 * the progress dialog opened here.
	 */
	public void startRefresh() {
        // 中心地点からの情報を取得してピンを表示する
        if (this.googleMap == null)
            return;

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage("検索中…");
        // The dialog cannot be cancelled by the user; only the load listener dismisses it.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // 中心地点の取得
        LatLng latLng = this.googleMap.getCameraPosition().target;

        // 周辺検索実行
        // 範囲指定の種類番号を取得
		String keyword = "";
        String sFlt = String.valueOf(ApplicationData.getInstance(getActivity().getApplicationContext()).getInfoAroundMapFltValue());
        // Coordinates are narrowed to float before formatting, so only about seven significant
        // digits are sent.
        String sLat = String.valueOf((float) latLng.latitude);
        String sLon = String.valueOf((float) latLng.longitude);
        String sFflag = "1";
        String tKindID = ApplicationData.getInstance(getActivity().getApplicationContext()).getInfoAroundMapTargetKindIds();
        String tUserID = ApplicationData.getInstance(getActivity().getApplicationContext()).getInfoAroundMapTargetUserId();
        // An empty stored user ID becomes "0"; a stored value that is not numeric makes
        // Integer.valueOf throw NumberFormatException.
        if (TextUtils.isEmpty(tUserID))
        	tUserID = "0";

        mIsLoading = true;
        SOCOCAClient client = new SOCOCAClient(getActivity().getApplicationContext());
        client.loadItemList(keyword, sFlt, sLat, sLon, sFflag, tKindID, Integer.valueOf(tUserID), mOnLoadItemListCompletionListener);
	}

    private void startRefreshFromCache() {
        Log.d(TAG, "startRefreshFromCache開始");
    }

	/**
	 * Draws a red crosshair on a MapView from the other maps library: two 30-pixel lines (15 on
	 * each side) crossing at the view's center. The later setStrokeWidth(3) is the width in
	 * effect.
	 */
	public static class LineOverlay extends Overlay
	{
		private Paint mPaint = new Paint();
		public LineOverlay(MapView mapview)
		{
			mPaint.setStyle(Paint.Style.FILL); //塗りつぶし
			mPaint.setStrokeWidth(1);
			mPaint.setColor(Color.RED);
			mPaint.setStrokeWidth(3);
		}
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow)
		{
			super.draw(canvas, mapView, shadow);
			final float pitch = 15.0f;
			final float centerX = mapView.getWidth()/2, centerY =  mapView.getHeight()/2;
			canvas.drawLine(centerX - pitch, centerY, centerX + pitch, centerY, mPaint);
			canvas.drawLine(centerX, centerY - pitch, centerX, centerY + pitch, mPaint);
		}
	}

	/**
	 * Implemented by the hosting activity; it receives this fragment and the item converted from
	 * the list dialog's choice.
	 */
	public interface OnItemSelectedListener {
		void onItemSelected(InfoAroundMapFragment fragment, SerializableItem selectedItem);
	}



	/**
	 * データ取得が完了した時にコールされるリスナー
	 */
	LoadItemListTask.OnLoadItemListCompletionListener mOnLoadItemListCompletionListener = new LoadItemListTask.OnLoadItemListCompletionListener() {
	    @Override
	    public void onLoadCompletion(LoadItemListTask.LoadItemListResult result) {
	    	// When the fragment is detached, only the progress dialog is closed, because the code
	    	// below needs the activity and its resources.
	    	if (getActivity() == null) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
	    		return;
	    	}

	    	if (!result.isSuccessful()) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
				String errMsg = "";
				// Each known error kind maps to its own string resource; any other kind falls back
				// to the generic error message.
				if (result.getErrorStatusKind() == AsyncTaskResult.ErrorStatusKind.NetworkNotAvailable) {
					errMsg = getResources().getString(R.string.error_msg_network_not_abailable_at_list);
				} else if (result.getErrorStatusKind() == AsyncTaskResult.ErrorStatusKind.ServerConnectionTimeout) {
					errMsg = getResources().getString(R.string.error_msg_server_connection_timeout_at_list);
				} else if (result.getErrorStatusKind() == AsyncTaskResult.ErrorStatusKind.ServerSocketTimeout) {
					errMsg = getResources().getString(R.string.error_msg_server_socket_timeout_at_list);
				} else {
					errMsg = getResources().getString(R.string.error_msg_etc);
				}
				Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
	    		return;
	    	}

	    	// On an expired session this logs in again with the stored account and reissues the
	    	// search with this same listener. The parameters are rebuilt from the camera position
	    	// at login time, not the original request. The expired result itself carries no items,
	    	// so the pins shown stay until the retry's result.
	    	if (result.isAuthExpired()) {
	    		// The progress dialog opened by startRefresh is left showing through the login and
	    		// retry, so this same listener closes it when the retried result arrives.
	    		UserModel user = Utils.createUserFromPreferenceData(getActivity().getApplicationContext());
	    		SOCOCAClient loginClient = new SOCOCAClient(getActivity().getApplicationContext());
	    		loginClient.doLogin(user.getAccount(), user.getPassword(), new LoginTask.OnLoginFinishedListener() {
					@Override
					public void onLoginFinished(LoginTask.LoginResult result) {
						// The retry is abandoned if login fails or the fragment has been detached in
						// the meantime; the search's progress dialog is closed then.
						if (!result.isLoginSeccesful() || getActivity() == null) {
							if (mProgressDialog != null && mProgressDialog.isShowing()) {
								mProgressDialog.dismiss();
							}
							return;
						}
						// パラメータの取得
				        // 中心地点の取得
				        LatLng latLng = googleMap.getCameraPosition().target;

				        // 周辺検索実行
				        // 範囲指定の種類番号を取得
						String keyword = "";
				        String sFlt = String.valueOf(ApplicationData.getInstance(getActivity().getApplicationContext()).getInfoAroundMapFltValue());
				        String sLat = String.valueOf((float) latLng.latitude);
				        String sLon = String.valueOf((float) latLng.longitude);
				        String sFflag = "1";
				        String tKindID = ApplicationData.getInstance(getActivity().getApplicationContext()).getInfoAroundMapTargetKindIds();
				        String tUserID = ApplicationData.getInstance(getActivity().getApplicationContext()).getInfoAroundMapTargetUserId();
				        if (TextUtils.isEmpty(tUserID))
				        	tUserID = "0";
				        SOCOCAClient client = new SOCOCAClient(getActivity().getApplicationContext());
				        client.loadItemList(keyword, sFlt, sLat, sLon, sFflag, tKindID, Integer.valueOf(tUserID), mOnLoadItemListCompletionListener);
					}
				});
	    		return;
	    	}

            // The dialog is closed before the result is stored, so it is gone even if pin drawing
            // fails.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
	    	if (!result.isSuccessful()) {
				Toast.makeText(getActivity(), "検索に失敗しました。（通信障害）", Toast.LENGTH_SHORT).show();
				return;
	    	}

			// Marker snippets hold indexes into this list, so it must be replaced together with
			// the redraw in loadPinItems.
			mSerializableItems = result.getLoadedItemList();
			mIsLoading = false;

            // ピンの表示
            loadPinItems();
	    };
	};

	// ピンを表示
	private void loadPinItems() {
		// Clears every marker and circle, then draws a circle with the stored radius in meters
		// around the current camera target. That target can differ from the one the request used
		// if the camera moved during loading. Each item then gets one marker whose snippet is its
		// list index.
		if (googleMap == null)
			return;

		// クリア
		googleMap.clear();

		// 中心地点
		CircleOptions circleOptions = new CircleOptions().center(googleMap.getCameraPosition().target).radius(ApplicationData.getInstance(getActivity().getApplicationContext()).getInfoAroundMapFltValue());

		// 円の塗りつぶし色
		int circleFillColor = 0x150000ff;
		circleOptions.fillColor(circleFillColor);

		// 円の枠線の色
		circleOptions.strokeColor(Color.BLUE);
		circleOptions.strokeWidth(2.0f);

		// 地図に設定
		googleMap.addCircle(circleOptions);

        // ピンを表示
		int density = Utils.getDensityDpi(getActivity());
        // i doubles as the marker snippet, and showItemListDialog parses it back to index
        // mSerializableItems.
        int i = 0;
        KindIconFileSelector iconSelector = KindIconFileSelector.getInstance();
        // An exception stops the loop and is logged; markers already added stay on the map.
        try {
			for (; i < mSerializableItems.size(); i++) {
				ItemModel item = mSerializableItems.get(i);
                String pinIconFile = iconSelector.getIconFileName(getActivity(), item.getItemKind(), item.getComment());
				Bitmap image = BitmapUtils.getKindIconForGMapV2(getActivity().getApplicationContext(), item.getItemKind(), density, pinIconFile);
				googleMap.addMarker(new MarkerOptions()
						.position(new LatLng(item.getLatitude(), item.getLongitude()))
						.title(item.getTitle())
						.snippet(String.valueOf(i))
						.icon(BitmapDescriptorFactory.fromBitmap(image)));
				// Scaled to the screen density, for example 30 px at 160 dpi becomes 45 px at 240
				// dpi; each pin overwrites the previous values.
				mIconWidth = image.getScaledWidth(density);
				mIconHeight = image.getScaledHeight(density);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
    }

	/**
	 * srcに対して、destがアイコンサイズの3/4以内に位置するかを判定する。
	 */
	private boolean isShowListDialog(Point src, Point dest) {
		// 中央のアイコンに重なる範囲でリストを表示する
		int thresholdX = mIconWidth*3/4;
		// The window is inclusive and uses integer math. For an icon 40×60, the thresholds are 30
		// and 45, so for src (100,200) a dest of (125,240) is inside and (131,200) is outside.
		int thresholdY = mIconHeight*3/4;
		if (src.x - thresholdX <= dest.x && src.y - thresholdY <= dest.y &&
				src.x + thresholdX >= dest.x && src.y + thresholdY >= dest.y) {
			return true;
		}
		return false;
	}

	/**
	 * 選択ダイアログを表示する
	 */
	private void showItemListDialog(Marker marker) {

		// Screen positions come from the current projection, so which items overlap depends on the
		// zoom at tap time.
		Projection projection = googleMap.getProjection();
		Point point = projection.toScreenLocation(marker.getPosition());
		// 一覧表示するリスト
		final ArrayList<ItemModel> list = new ArrayList<ItemModel>();

		// The tapped item is added first, then every other item whose screen point falls in the
		// overlap window. Items are compared by sid, so any item sharing the tapped sid is left
		// out.
		int mapItemIdx = Integer.parseInt(marker.getSnippet());
		final ItemModel selectedItem = mSerializableItems.get(mapItemIdx);
		list.add(selectedItem);
		// タップした点を包含する下層にあるアイテムを追加
		for (ItemModel item : mSerializableItems) {
		    // 厳密に、タップしたアイテムでないものを追加
            if (item.getSid().equals(selectedItem.getSid())) {
                continue;
            }
			if (isShowListDialog(point, projection.toScreenLocation(new LatLng(item.getLatitude(), item.getLongitude())))) {
				list.add(item);
			}
		}

		SerializeableItemListAdapter arrayAdapter = new SerializeableItemListAdapter(getActivity(), list);
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Field-by-field conversion with mode "update"; the file size string is parsed by
                // Utils.str2Int, and fileInfoList is assigned by reference, so both objects share
                // one list.
                ItemModel item = list.get(which);
                SerializableItem selectedItem = new SerializableItem();
                selectedItem.sid = item.getSid();
                selectedItem.mode = "update";
                selectedItem.fileName = item.getFilename();
                selectedItem.latitude = item.getLatitude();
                selectedItem.longitude = item.getLongitude();
                selectedItem.altitude = item.getAltitude();
                selectedItem.title = item.getTitle();
                selectedItem.comment = item.getComment();
                selectedItem.keyword = item.getKeyword();
                selectedItem.fileSize = Utils.str2Int(item.getFileSize());
                selectedItem.datetime = item.getDatetime();
                selectedItem.updatetime = item.getUpdatetime();
                selectedItem.fileInfoList = item.fileInfoList;
                selectedItem.itemKind = item.getItemKind();
                selectedItem.createUser = item.getCreateUser();
                selectedItem.editUser = item.getEditUser();
                selectedItem.createuserid = item.getCreateuserid();
                selectedItem.edituserid = item.getEditUserId();
                if (mOnItemSelectedListener != null) {
                    mOnItemSelectedListener.onItemSelected(InfoAroundMapFragment.this, selectedItem);
                }
            }
        });
		alertDialogBuilder.setNegativeButton("閉じる", null);
		alertDialogBuilder.show();
		// The progress dialog from onMarkerClick is closed only after the list dialog is shown.
		hideProgressDialog();
	}

	/**
	 * 選択ダイアログを表示する
	 */
	private void showAllItemListDialog() {

		// The adapter shows mSerializableItems in list order, so which indexes that list directly.
		SerializeableItemListAdapter arrayAdapter = new SerializeableItemListAdapter(getActivity(), mSerializableItems);
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ItemModel item = mSerializableItems.get(which);
                SerializableItem selectedItem = new SerializableItem();
                selectedItem.sid = item.getSid();
                selectedItem.mode = "update";
                selectedItem.fileName = item.getFilename();
                selectedItem.latitude = item.getLatitude();
                selectedItem.longitude = item.getLongitude();
                selectedItem.altitude = item.getAltitude();
                selectedItem.title = item.getTitle();
                selectedItem.comment = item.getComment();
                selectedItem.keyword = item.getKeyword();
                selectedItem.fileSize = Utils.str2Int(item.getFileSize());
                selectedItem.datetime = item.getDatetime();
                selectedItem.updatetime = item.getUpdatetime();
                selectedItem.fileInfoList = item.fileInfoList;
                selectedItem.itemKind = item.getItemKind();
                selectedItem.createUser = item.getCreateUser();
                selectedItem.editUser = item.getEditUser();
                selectedItem.createuserid = item.getCreateuserid();
                selectedItem.edituserid = item.getEditUserId();
                if (mOnItemSelectedListener != null) {
                    mOnItemSelectedListener.onItemSelected(InfoAroundMapFragment.this, selectedItem);
                }
            }
        });
		alertDialogBuilder.setNegativeButton("閉じる", null);
		alertDialogBuilder.show();
		hideProgressDialog();
	}

	@Override
	public boolean onMarkerClick(final Marker marker) {
		// The progress dialog is drawn before the 100 ms delay; showItemListDialog builds the list
		// and then closes it.
		showProgressDialog(null);
		final Marker curMarker = marker;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showItemListDialog(curMarker);
			}
		}, 100);
		// UIを制御して、リスナを実行しないことを選択
		return true;
	}

	// 番号からインデックスに変換するクラス
	public static class Kind2Index {
		/**
		 * One static map shared by every instance in the process; a kind with no entry maps to 0,
		 * and setIndex overwrites an existing key.
		 */
		private static HashMap<Integer, Integer> kIndex = new HashMap<Integer, Integer>();
		public static int getIndex(Integer kind) {
			return kIndex.containsKey(kind) ? kIndex.get(kind) : 0;
		}
		public static void setIndex(Integer key, int index) {
			kIndex.put(key, index);
		}
	}

	/**
	 * The GPS updates requested in onResume arrive here and are not used; the callbacks only
	 * satisfy LocationListener.
	 */
	@Override
	public void onLocationChanged(Location location) {}
	@Override
	public void onProviderDisabled(String provider) {}
	@Override
	public void onProviderEnabled(String provider) {}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}


    /** プログレスダイアログを表示する */
    private void showProgressDialog(String msg) {
        // A null message shows the default loading text; the dialog cannot be cancelled, so it
        // stays until hideProgressDialog or the load listener dismisses it.
        mProgressDialog = new ProgressDialog(getActivity());
        String s = (msg != null) ? msg : "データ読込み中…";
        mProgressDialog.setMessage(s);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }
    /** プログレスダイアログを消す */
    private void hideProgressDialog() {
        // Requires that a dialog was shown earlier, because the field is dereferenced without a
        // null check.
        mProgressDialog.dismiss();
    }

}
