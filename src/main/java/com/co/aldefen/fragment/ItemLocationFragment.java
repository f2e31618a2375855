/*
 * Shows one item's location on a Google map as a single marker, lets the user re-pin it at the map
 * center, find an address by typed or spoken text through the Geocoder, and start turn-by-turn
 * navigation to the pinned place. onActivityCreated reads the item from the arguments, calls
 * createMap, and then either hides the controls (no map) or draws the pin, restores the camera and
 * wires the buttons. googleMap being null is the shared signal that there is no map, and every map
 * or location-manager use checks it first. The pinned place lives in three places kept in step:
 * the float fields, ApplicationData and mItemParam. onResume reads them into the navigation
 * target, and onPause stops GPS updates and saves the zoom.
 */
package com.co.aldefen.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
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
import android.widget.ImageButton;
import android.widget.Toast;

import com.co.aldefen.models.SerializableItem;
import com.co.aldefen.sococa.ApplicationData;
import com.co.aldefen.sococa.KindIconFileSelector;
import com.co.aldefen.sococa.R;
import com.co.aldefen.utils.BitmapUtils;
import com.co.aldefen.utils.EditTextInsideButton;
import com.co.aldefen.utils.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Implements LocationListener only so onResume can register for GPS updates, whose callbacks have
 * empty bodies. It implements OnMarkerClickListener so that taps on the pin are consumed.
 */
public class ItemLocationFragment extends Fragment implements LocationListener, GoogleMap.OnMarkerClickListener {

	public final static String TAG = ItemLocationFragment.class.getSimpleName();
	/**
	 * Bundle key under which the caller passes the SerializableItem; when the map exists, later
	 * code reads mItemParam without checking it for null.
	 */
	public static final String ARGUMENT_NAME_ITEM_PARAM = "mItemParam";
	
	/**
	 * Request code sent with the speech-recognizer intent; onActivityResult matches on it to route
	 * spoken candidates into the address field.
	 */
	private static final int REQUEST_CODE_MIC = 0;
	
	/**
	 * Null when the map could not be set up; onResume and onPause also treat non-null as proof
	 * that mLocationManager was obtained.
	 */
	private GoogleMap googleMap;
	private LocationManager mLocationManager;
	/**
	 * The navigation menu's target: onResume sets it to the item's stored place, and the center
	 * button to the pinned one. Stored as float, they keep about 7 significant digits.
	 */
	private float mItemLocationLatitude = 35.68138f, mItemLocationLongitude = 139.76608f, mItemLocationAltitude = 0f;

	/**
	 * Opened by the search button through showProgressDialog and dismissed at the end of
	 * showLocationList.
	 */
	private ProgressDialog mProgressDialog;
    private boolean mMoveStatus = false;
    
    /**
     * Item being shown; the center button writes the moved coordinates back into it, so a later
     * loadPinItem redraws at the new spot.
     */
    private SerializableItem mItemParam;
    /**
     * Distinct ids, Menu.FIRST and Menu.FIRST + 1, that onOptionsItemSelected switches on.
     */
    private static final int MENU_ID_MYLOCATION = Menu.FIRST;
    private static final int MENU_ID_NAVI = Menu.FIRST + 1;
  	
	/**
	 * Pairs a point in GeoPoint integer microdegrees with a title and description;
	 * createItemPointInfoList builds it.
	 */
	public static class ItemPointInfoModel {
		private GeoPoint geoPoint;
		private String title;
		private String description;

		public ItemPointInfoModel(GeoPoint geoPoint, String title, String description) {
			this.geoPoint = geoPoint;
			this.title = title;
			this.description = description;
		}
	}

	public interface OnLocationSelectedListener {
		public void onLocationSelected();	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_map_location, container, false);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle bundle = this.getArguments();
		if (bundle != null) {
			mItemParam = (SerializableItem)bundle.getSerializable(ARGUMENT_NAME_ITEM_PARAM);
		}
	
		createMap();
		// googleMap stays null when the map could not be obtained, since createMap swallows
		// exceptions. In that case the search bar and the pin-at-center button are hidden, and
		// every later map use checks for null.
		if (googleMap == null) {
			getView().findViewById(R.id.layoutSearchGeoPoint).setVisibility(View.INVISIBLE); 
			getView().findViewById(R.id.currentLocationButton).setVisibility(View.INVISIBLE); 
			
		} else {
			// Draws the item's stored coordinates; loadPinItem clears the map first, so exactly
			// one marker can exist.
			loadPinItem();
			
			//カメラをあわせる処理
			final ApplicationData applicationData = ApplicationData.getInstance(getActivity().getApplicationContext());
			// Centers on the item at the zoom saved by onPause, so a return visit opens at the
			// same scale.
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(new LatLng(mItemParam.latitude, mItemParam.longitude))
					.zoom(applicationData.getItemLocationZoomLevel()).build();
			CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
			googleMap.moveCamera(cameraUpdate);
	
	
			View v = getView();
			ImageButton currentLocationButton = (ImageButton)v.findViewById(R.id.currentLocationButton);
			// Read-only items cannot be re-pinned, so the button is removed from the layout rather
			// than just hidden.
			if (mItemParam.readmode) {
				currentLocationButton.setVisibility(View.GONE);
			}
			currentLocationButton.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					// The camera target is the screen center. The pin moves there, and the
					// float-narrowed values are saved to ApplicationData and copied into
					// mItemParam, so onResume and navigation see the new place. For example,
					// 35.6812345678 keeps roughly 35.68123.
					LatLng center = googleMap.getCameraPosition().target;
					loadPinItem(center.latitude, center.longitude);
					mItemLocationLatitude = (float)center.latitude;
					mItemLocationLongitude = (float)center.longitude;
					
					final ApplicationData applicationData = ApplicationData.getInstance(getActivity().getApplicationContext());
					applicationData.setItemLocationLatitude(mItemLocationLatitude);
					applicationData.setItemLocationLongitude(mItemLocationLongitude);
					applicationData.setItemLocationAltitude(mItemLocationAltitude);
					mItemParam.latitude = mItemLocationLatitude;
					mItemParam.longitude = mItemLocationLongitude;
				}
				
			});
	
			// History items show a saved place, so they get no address search. The search bar is
			// removed with GONE.
			if (!TextUtils.equals(mItemParam.mode, "history")) {
	
				View imageButtonSearchGeoPoint = v.findViewById(R.id.imageButtonSearchGeoPoint);
				imageButtonSearchGeoPoint.setOnClickListener(new View.OnClickListener(){
	
					@Override
					public void onClick(View v) {
						showProgressDialog("検索中");
						// Running the search 100 ms later lets the progress dialog draw first,
						// because the Handler posts to the UI thread and the geocoder call blocks
						// it.
						new Handler().postDelayed(new Runnable() {
							//検索→showLocetionListの処理
							public void run() {
								showLocationList();
							}
						},100);
			
					}
					
				});
	
				//住所からの場所指定:Editテキストのくっついたボタンを作成
				final EditTextInsideButton searchTextButton = (EditTextInsideButton)v.findViewById(R.id.editTextAddress);
				Button buttonMicSearch = (Button)v.findViewById(R.id.buttonMicSearch);
				searchTextButton.setBtnOk(buttonMicSearch);	//Editテキストのくっついたボタンに、音声認識ボタンをくっつける
				
				//右のマイクボタンを押した時の動き
				buttonMicSearch.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v){
						/* 音声認識インテントを開始 */
						Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
						i.putExtra(
								RecognizerIntent.EXTRA_LANGUAGE_MODEL,
								RecognizerIntent.LANGUAGE_MODEL_FREE_FORM //自由な言葉の認識ができます。
						);
						i.putExtra(
								RecognizerIntent.EXTRA_PROMPT,
								"お話ください"
						);
						// The recognizer's candidates come back through onActivityResult under
						// REQUEST_CODE_MIC.
						startActivityForResult(i, REQUEST_CODE_MIC);
					}
				});

				Utils.setEditTextKeyDownEvent(searchTextButton);	//エンターキーが押された時の処理を記述する
			}else{
				getView().findViewById(R.id.layoutSearchGeoPoint).setVisibility(View.GONE); 
				getView().findViewById(R.id.layoutSearchGeoPoint).setVisibility(View.GONE); 
				
		    }
		}
	}
	
	/*
	 * 起動されたリストからの検索項目（候補となる住所のリスト）から選ばれたものを見つけてカメラを合わせる
	 */
	private void showLocationList() {
        /* 描写する住所名を取得する*/
        final EditTextInsideButton searchTextButton = (EditTextInsideButton)getView().findViewById(R.id.editTextAddress);
        // Looks up the typed text for up to 10 matches. No match shows a toast, one match moves
        // the camera straight there, and several open a picker. An IOException from the lookup
        // shows a long toast asking the user to check connectivity.
        String locName = searchTextButton.getText().toString();
        Context context = getActivity();
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        try {
            final List<Address> addrList = geocoder.getFromLocationName(locName, 10);

            if (addrList.isEmpty()) {
				Toast.makeText(getActivity(), "該当する場所が見つかりませんでした", Toast.LENGTH_SHORT).show();

            } else if (addrList.size() == 1) {
                startAnimateCamera(addrList.get(0));

            } else {
                // Labels are added in the same order as addrList, so the index "which" from the
                // picker selects the matching Address.
                List<String> selAddressList = new ArrayList<String>();
                for (Address address : addrList) {
                    String sendLocation = "";
                    sendLocation += Utils.getAddressString(address.getAdminArea(),false); 
                    sendLocation += Utils.getAddressString(address.getLocality(),false); 
                    sendLocation += Utils.getAddressString(address.getSubAdminArea(),true); 
                    sendLocation += Utils.getAddressString(address.getFeatureName(),true); 
                    selAddressList.add(sendLocation);
                }
                
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("検索結果");
                alert.setItems(selAddressList.toArray(new String[0]),
	                new DialogInterface.OnClickListener() {
	
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        startAnimateCamera(addrList.get(which));
	                    }
	                });
	
                alert.setNegativeButton("キャンセル", null);
                alert.show();
            }

		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			Toast.makeText(getActivity(), "サーバとの通信に失敗したため、検索ができませんでした。\n通信状態を確認して再度検索をしてください。", Toast.LENGTH_LONG).show();
		}

        // Reached after every result branch and after the caught IOException, closing the dialog
        // the search button opened.
        hideProgressDialog();

        // The keyboard can only be hidden through a focused view's window token, so nothing is
        // done when no view has focus.
        if (getActivity().getCurrentFocus() != null) {

			InputMethodManager inputMed = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMed.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
	}

	/**
	 * newLatLng pans to the point and keeps the current zoom level, with animation.
	 */
	private void startAnimateCamera(Address address) {
		startAnimateCamera (address.getLatitude(), address.getLongitude());
	}
	
	private void startAnimateCamera(double latitude, double longitude) {
		googleMap.animateCamera(
			CameraUpdateFactory.newLatLng( 
				new LatLng(
					latitude, 
					longitude
						)
					)
				);
	}

	
	private void createMap() {
		//GoogleMap スタート
	    SupportMapFragment mapFragment = ((SupportMapFragment) getChildFragmentManager()
			    .findFragmentById(R.id.map_location));
		Utils.setMapTransparent((ViewGroup) mapFragment.getView());
	
	    try{
	    	// getMap can return null, in which case the listeners and mLocationManager are left
	    	// unset and the caller hides the controls.
	    	googleMap = mapFragment.getMap();
    		if (googleMap != null) {
    		    mapFragment.setRetainInstance(true);	//フラグメントを再作成したときにマップが再ロードされるのを防ぐ
    		    
	    		googleMap.setIndoorEnabled(false);	//	屋内マップは不要
	    		
	    		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);	//通常マップ表示
	    		googleMap.setMyLocationEnabled(true);	//現在地を丸で表示し、現在地ボタンを有効にする
	    		//GoogleMapのリスナーを登録 スタート
	    		googleMap.setOnMarkerClickListener(this);
	    		
	    		// Obtained only when a map exists, matching the googleMap checks in onResume and
	    		// onPause.
	    		mLocationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
    		}	
	    } catch (Exception e){
	    	// A map that cannot be set up counts as no map: the callers check googleMap for null,
	    	// and mLocationManager may not be set.
	    	googleMap = null;
	    }
	    
	}

	//保存されている位置から場所データ一覧を作成
	public LinkedList<ItemPointInfoModel> createItemPointInfoList() {
		// Builds a one-element list from the place stored in ApplicationData, converted to integer
		// microdegrees: latitude 35.5 becomes 35500000, and the int cast drops any further
		// fraction toward zero.
		LinkedList<ItemPointInfoModel> models = new LinkedList<ItemPointInfoModel>();

		final ApplicationData applicationData = ApplicationData.getInstance(this.getActivity().getApplicationContext());
		GeoPoint currentPoint = new GeoPoint((int)(applicationData.getItemLocationLatitude() * 1e6),
				(int)(applicationData.getItemLocationLongitude() * 1e6));

		models.add(new ItemPointInfoModel(currentPoint, "title", "desc"));
		
		return models;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		/* メニューのアイテムの設定 */
		menu.clear();
		
		// The menu was cleared just before, so only these two items appear, whatever the host
		// added.
		menu.add(Menu.NONE, MENU_ID_MYLOCATION, Menu.NONE,	"現在地").setIcon(android.R.drawable.ic_menu_mylocation);
		menu.add(Menu.NONE, MENU_ID_NAVI, Menu.NONE,	"ナビ案内").setIcon(android.R.drawable.ic_menu_mapmode);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		switch (item.getItemId()) {
		case MENU_ID_MYLOCATION:
			// The current-location item is reported as handled without any further action.
			ret = true;
			break;

		case MENU_ID_NAVI:
			try{
				    // Builds a navigation URI from the float target, such as
				    // "google.navigation:q=35.68138,139.76608". If no app handles it, the
				    // exception from startActivity is logged and the menu still returns true.
				    String txtUri = "google.navigation:q="
				    		+String.valueOf(mItemLocationLatitude) + ","
				    		+String.valueOf(mItemLocationLongitude);
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(txtUri));
				    startActivity(intent);
			}catch(Exception e){
				Log.d(TAG, e.getMessage(), e);
			}
			break;
		
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (googleMap != null) {
			//位置情報マネージャーにリスナーを登録
	 		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,	/* プロバイダ */
	                0,/* 通知のための最小時間間隔 */
					0,/* 通知のための最小距離間隔 */this);

			final ApplicationData applicationData = ApplicationData.getInstance(this.getActivity().getApplicationContext());
			{
				float lati, longi, alti;
				// History items navigate to their own saved coordinates; others use the last place
				// stored in ApplicationData, which the center button updates.
				if (TextUtils.equals(mItemParam.mode, "history")) {
					lati = mItemParam.latitude;
					longi = mItemParam.longitude;
					alti = mItemParam.altitude;
				} else { 
					
					lati = applicationData.getItemLocationLatitude();
					longi = applicationData.getItemLocationLongitude();
					alti = applicationData.getItemLocationAltitude();
				}
				mItemLocationLatitude = lati;
				mItemLocationLongitude = longi;
				mItemLocationAltitude = alti;
			}
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		
		if (googleMap != null) {
			// Pairs with the registration in onResume so GPS stops while the fragment is paused.
			mLocationManager.removeUpdates(this);

			final ApplicationData applicationData = ApplicationData.getInstance(this.getActivity().getApplicationContext());
			// Read back by onActivityCreated to restore the camera zoom on the next visit.
			applicationData.setItemLocationZoomLevel(googleMap.getCameraPosition().zoom);
			saveCurrentPosition();
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		try {
			// Removes the map fragment found by id through the activity's fragment manager. An
			// IllegalStateException, such as a commit after state was saved, is caught and
			// ignored.
			SupportMapFragment mapFragment = ((SupportMapFragment) (getActivity()).getSupportFragmentManager()
			    .findFragmentById(R.id.map_location));
	    	if ( mapFragment != null ) {
	    	   getFragmentManager().beginTransaction()
	    	      .remove(mapFragment).commit();
	    	}

		} catch (IllegalStateException e) {
		}
	}

	//音声認識Activityの結果を取得し、対応する住所文字列をエディットテキストに入れる
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode){
			case(REQUEST_CODE_MIC):
				try{
					// If the recognizer returns no data, the resulting exception is caught and
					// logged, and no dialog appears.
					final ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		            alert.setTitle("検索結果");
		            alert.setItems(results.toArray(new String[0]),
			                new DialogInterface.OnClickListener() {
			
			                    @Override
			                    public void onClick(DialogInterface dialog, int which) {
			                    	//選択された住所をEditテキストに挿入する
			                    	EditTextInsideButton editTextAddress = (EditTextInsideButton)getView().findViewById(R.id.editTextAddress);
			                    	// Appends the chosen phrase to the existing text rather than
			                    	// replacing it, then puts the cursor at the end. For example,
			                    	// "Tokyo " plus "station" gives "Tokyo station".
			                    	String words = editTextAddress.getText().toString() + results.get(which);
			                    	editTextAddress.setText(words);
			                    	editTextAddress.setSelection(words.length());
			                    	
			                    }
			                });
			
		            alert.setNegativeButton("キャンセル", null);
		            alert.show();
				}catch(Exception e){
					Log.e(TAG, e.getMessage(), e);
				}
			break;
			
			default:
				super.onActivityResult(requestCode, resultCode, data);
		 
		}
	 
	}

	/**
	 * Sets the item's comment and redraws the pin at the item's coordinates. The comment feeds
	 * icon selection, so it can change the marker image. It does nothing without an item.
	 */
	public void loadPinItem(String itemComment) {
		if (mItemParam != null) {
			mItemParam.comment = itemComment;
			loadPinItem(mItemParam.latitude, mItemParam.longitude);
		}
	}
	
	
	
	private void loadPinItem() {
		if (mItemParam != null) {
			loadPinItem(mItemParam.latitude, mItemParam.longitude);
		}
	}
	
	private void loadPinItem(double latitude, double longitude) {
		if (googleMap != null) {
			// Clears every marker so the redraw leaves at most one pin.
			googleMap.clear();

			int densityDpi = Utils.getDensityDpi(getActivity());
			try{
				
				KindIconFileSelector iconSelector = KindIconFileSelector.getInstance();
				// The icon is chosen from the item kind and comment and built for the screen
				// density. Any failure is logged and leaves the cleared map with no marker.
				String iconFileName = iconSelector.getIconFileName(getActivity(), mItemParam.itemKind, mItemParam.comment);
				Bitmap icon = BitmapUtils.getKindIconForGMapV2(getActivity().getApplicationContext(), mItemParam.itemKind,
						densityDpi, iconFileName);
				
				
				googleMap.addMarker(
					new MarkerOptions()
						.position(new LatLng(latitude, longitude))
						.title(mItemParam.title)
						.snippet(String.valueOf(0))	//カウンタ
						.icon(BitmapDescriptorFactory.fromBitmap(icon))
				);
			}catch(Exception e){
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	
	/*
	 * マーカーをタップ
	 * 
	 * return true デフォルトの動作（情報ウィンドウの表示など）を行わない
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning true consumes the tap, so the map shows no info window and does not recenter
		// on the marker.
		return true;
	};

	//GoogleMapのリスナーを登録 エンド
	
	@Override
	public void onLocationChanged(Location location) {
	}
	@Override
	public void onProviderDisabled(String provider) {
	}
	@Override
	public void onProviderEnabled(String provider) {
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
    
    private void saveCurrentPosition() {
    }

	private void showProgressDialog(String message) {
		mProgressDialog = new ProgressDialog(getActivity());
		// A null message falls back to default text. The dialog cannot be cancelled, so it stays
		// up until hideProgressDialog runs.
		mProgressDialog.setMessage(message != null ? message : "データ読込み中…");
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
	}

	private void hideProgressDialog() {
		mProgressDialog.dismiss();
	}
	
}
