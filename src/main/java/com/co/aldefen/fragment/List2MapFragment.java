/*
 * Shows items on a Google map inside a fragment. It draws one marker per item, and when a marker
 * is tapped it lists that item together with any pins drawn close to it on screen. On entry the
 * item list comes from the fragment arguments, from the server through SOCOCAClient, or from the
 * local database cache. Items that also appear in the local send-item table are dropped before
 * drawing. onActivityCreated must run createMap before anything touches googleMap, and the refresh
 * paths do nothing useful without a map. The fragment also searches places by typed or spoken
 * address with Geocoder, and reports add, switch-to-list and item-selection actions to the host
 * activity through OnList2MapActionListener.
 */
package com.co.aldefen.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Address;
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

import com.co.aldefen.db.DbAccessManager;
import com.co.aldefen.db.DbCtrl;
import com.co.aldefen.models.DBItem;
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
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Implements LocationListener only to receive GPS updates between onResume and onPause; every
 * callback is empty. It is also the map's marker-click listener, registered in createMap.
 */
public class List2MapFragment extends Fragment 
	implements LocationListener, GoogleMap.OnMarkerClickListener {

	/**
	 * Host activity callback, set in onAttach only when the activity implements the interface; it
	 * stays null otherwise, and each use is guarded.
	 */
	private OnList2MapActionListener mOnList2MapActionListener;
	
	/**
	 * Bundle key under which a caller passes a serialized ArrayList of ItemModel;
	 * onActivityCreated reads it before deciding whether to fetch anything.
	 */
	public static final String ARGUMENT_NAME_ITEM_LIST = "mSerializableItemList";
	
	/**
	 * Items currently drawn as markers. Each marker's snippet is its index in this list, so the
	 * list must not be reordered or shrunk after loadPinItems without drawing the pins again.
	 */
	private ArrayList<ItemModel> mSerializableItemList;
	
	/**
	 * Holds only the most recently created dialog; showProgressDialog and startRefresh replace the
	 * reference each time they run.
	 */
	private ProgressDialog mProgressDialog;
	
    /**
     * Stays null when the map could not be obtained; onResume, onPause and startRefresh check it
     * before use.
     */
    private GoogleMap googleMap;
	
	/**
	 * Request code matched in onActivityResult to route speech-recognition results.
	 */
	private final static int REQUEST_CODE_MIC = 0;
	
	/**
	 * Menu ids checked in onOptionsItemSelected; onCreateOptionsMenu adds only the refresh and
	 * map-to-list entries.
	 */
	private static final int MENU_ID_ADD_ITEM = 0;

	private static final int MENU_ID_REFRESH = 1;

	private static final int MENU_ID_MAP_2_LIST = 2;
    
    /**
     * Assigned in createMap only when googleMap is non-null, which is the same condition that
     * guards its use in onResume and onPause.
     */
    private LocationManager mLocationManager;
    
    /**
     * Pixel size of the last marker icon drawn by loadPinItems, used as the tap grouping tolerance
     * in isShowListDialog.
     */
    private int mIconWidth;
    
    private int mIconHeight;
    
    public static final String TAG = List2MapFragment.class.getSimpleName();
	
	/**
	 * The framework recreates fragments through a public no-argument constructor, so this must
	 * stay, and data must come through arguments.
	 */
	public List2MapFragment() {
	}
	
/**
 * ------------------------------
 * コールバック処理用クラス
 * ------------------------------
 */
	LoadItemListTask.OnLoadItemListCompletionListener mOnLoadItemListCompletionListener = 
			new LoadItemListTask.OnLoadItemListCompletionListener() {
		
		// Completion callback shared by startRefresh and the relogin path, so a relogin reload
		// reports back here again. On auth expiry it logs in with the stored account and, on
		// success, repeats the same load request. The current result is still handled by the block
		// below as well.
		@Override
		public void onLoadCompletion(LoadItemListTask.LoadItemListResult result) {
			
			if (result.isAuthExpired()) {
				if (getActivity() != null) {
					UserModel user = Utils.createUserFromPreferenceData(getActivity().getApplicationContext());
					SOCOCAClient client = new SOCOCAClient(getActivity().getApplicationContext());
					client.doLogin(user.getAccount(), user.getPassword(), new LoginTask.OnLoginFinishedListener() {
						
						@Override
						public void onLoginFinished(LoginTask.LoginResult loginResult) {
							
							if (getActivity() != null) {
								if (loginResult.isLoginSeccesful()) {
									// Same request parameters as startRefresh: empty key, top
									// index 0, and count, kind ids and user id taken from
									// ApplicationData.
									String key = "";
									int downloadCount = Utils.str2Int(
											ApplicationData.getInstance(getActivity().getApplicationContext()).getDownloadDataCount());
									int downloadTopIndex = 0;

									String loadTargetKindIds = 
											ApplicationData.getInstance(getActivity().getApplicationContext()).getLoadItemInfoTargetKindIds();
									int targetUserId  = 
											Utils.str2Int(ApplicationData.getInstance(getActivity().getApplicationContext()).getLoadItemInfoTargetUserId());

									SOCOCAClient client = new SOCOCAClient(getActivity().getApplicationContext());
									client.loadItemList(key, downloadCount, downloadTopIndex, loadTargetKindIds, targetUserId, 
											mOnLoadItemListCompletionListener);
								}
							}
							
						}
					});				
				}
			}
		
			// Every step below needs a live activity for resources, database access and toasts;
			// when the fragment is detached, only the progress dialog is closed.
			if (getActivity() != null) {
				if (!result.isSuccessful()) {
					String errMsg = "";
					// Maps the error kind to a list-screen message, with a generic message for any
					// other kind. The failure path then falls back to the cached find items from
					// the database.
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
					mSerializableItemList = DbAccessManager.selectDbAllFindItem(getActivity().getApplicationContext());					
				}
				else {
					mSerializableItemList = result.getLoadedItemList();
				}
				// Removes from the list at most one entry per send item, the first with the same
				// item id. For example, send ids {3} against list ids [1,3,3] leave [1,3].
				ArrayList<ItemModel> sendItemList = DbAccessManager.selectDbAllSendItem(getActivity().getApplicationContext());
				for (ItemModel sendListItem : sendItemList) {
					for (int i = 0; i < mSerializableItemList.size(); i++) {
						if (sendListItem.getItemid() == mSerializableItemList.get(i).getItemid() ) {
							mSerializableItemList.remove(i);
							break;
						}
					}
				}                   		
	    					
	    		ApplicationData app = ApplicationData.getInstance(getActivity().getApplicationContext());
	    		float curLatitude = app.getCurrentLocationLatitude();
	    		float curLongitude = app.getCurrentLocationLongitude();
	    		
	    		if (mSerializableItemList != null && mSerializableItemList.size() >= 1) {
	    			curLatitude = mSerializableItemList.get(0).getLatitude();
	    			curLongitude = mSerializableItemList.get(0).getLongitude();
	    		}
	    		
	    		// Redraws every marker from the list now held, which also renumbers the snippet
	    		// indexes.
	    		loadPinItems();

				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				
				}
				else {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
		}
	};
		
	 
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    	// Only an activity implementing OnList2MapActionListener receives add, switch and
    	// selection events.
    	if (activity instanceof OnList2MapActionListener) {
			mOnList2MapActionListener = (OnList2MapActionListener) activity;
		}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the framework would never call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The layout holds the child SupportMapFragment with id map and the address search views
		// looked up in onActivityCreated.
		View v = inflater.inflate(R.layout.fragment_map_v2, container, false);
		return v;
    }
    
    /**
     * Looks the map up in the child fragment manager and configures it. Any exception leaves
     * googleMap null, and onActivityCreated then hides the search bar and skips all map work.
     */
    private void createMap(){
    	SupportMapFragment mapFragment = 
                (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
    	Utils.setMapTransparent((ViewGroup)mapFragment.getView());
        try {                
            googleMap = mapFragment.getMap();
            if (googleMap != null)
            {
                mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                // Asks the framework to keep the map fragment instance across activity recreation
                // instead of rebuilding it.
                mapFragment.setRetainInstance(true);
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);//マップタイプは通常地図
                //現在地取得設定
                googleMap.setMyLocationEnabled(true);
                googleMap.setIndoorEnabled(false); // 屋内地図を無効化
                // Routes marker taps to onMarkerClick, which replaces the map's default tap
                // handling.
                googleMap.setOnMarkerClickListener(this);
            }
        }
        catch (Exception e) {
        	
        }
    } 	
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	Log.d(TAG, "call onActivityCreated");
    	// The title is set only on phones; on tablets the activity's title is left unchanged.
    	if (!Utils.isTablet(getActivity().getApplicationContext())) {
    		getActivity().setTitle("地図");
    	}
    	createMap();
    	
    	if (googleMap == null) {
    		getView().findViewById(R.id.layoutSearchGeoPoint).setVisibility(View.INVISIBLE);
    	}
    	else {
	    	// An item list passed by the caller takes priority; a fetch happens only when none was
	    	// given and the top page type is "map".
	    	if (getArguments() != null) {
	    		mSerializableItemList = (ArrayList<ItemModel>)getArguments().getSerializable(ARGUMENT_NAME_ITEM_LIST);
	    	}
	    	
	    	if (mSerializableItemList == null) {
	    		if ( TextUtils.equals(ApplicationData.getInstance(getActivity().getApplicationContext()).getTopPageType(), "map")) {
	    			mSerializableItemList = new ArrayList<ItemModel>();
	    			boolean isConnected = true;

	    			Bundle args = getArguments();
	    			if (args != null) {
	    				// Connectivity defaults to true, so a missing argument means a network
	    				// fetch. startRefresh runs asynchronously and redraws in its callback,
	    				// while startRefreshFromCache fills the list synchronously before
	    				// loadPinItems below.
	    				isConnected = args.getBoolean("argsIsConnected", true);
	    			}
	    			
	    			if (isConnected) {
	    				startRefresh();
	    			} else {
	    				startRefreshFromCache();
	    			}
	    		} else {
	    			mSerializableItemList = new ArrayList<ItemModel>();
	    		}
	    	}
	    	
	    	// Centers on the first item when one exists, otherwise on the last stored current
	    	// location. The zoom is the level saved by onPause.
	    	ApplicationData app = ApplicationData.getInstance(getActivity().getApplicationContext());
	    	float curLatitude = app.getCurrentLocationLatitude();
	    	float curLongitude = app.getCurrentLocationLongitude();
	    	
	    	if (mSerializableItemList != null && mSerializableItemList.size() >= 1) {
	    		curLatitude = mSerializableItemList.get(0).getLatitude();
	    		curLongitude = mSerializableItemList.get(0).getLongitude();
	    	}	    	
	        CameraPosition camerapos = new CameraPosition.Builder()
				        .target(new LatLng(curLatitude, curLongitude))
				        .zoom(app.getList2MapZoomLevel())
				        .build();
	      
	        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(camerapos));
			
			final View view = getView();
			
			EditTextInsideButton editText = (EditTextInsideButton) view.findViewById(R.id.editTextAddress);
			Button micButton = (Button) view.findViewById(R.id.buttonMicSearch);
			// Links the mic button to the address field through EditTextInsideButton.
			editText.setBtnOk(micButton);
			
	        micButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					// The prompt shown by the recognizer; results come back through
					// onActivityResult with REQUEST_CODE_MIC.
					intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "お話ください");
					startActivityForResult(intent, REQUEST_CODE_MIC);
				}
			});
	        
	        view.findViewById(R.id.imageButtonSearchGeoPoint).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The 100 ms post gives the progress dialog a chance to draw before
					// showLocationList does its geocoder lookup on the UI thread.
					showProgressDialog("検索中");
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							showLocationList();
						}
					}, 100);
				}
			});
	        
	        Utils.setEditTextKeyDownEvent((EditText)getView().findViewById(R.id.editTextAddress));
	        
	        // Draws whatever the list holds now: passed arguments, the cache, or an empty list
	        // pending the network callback.
	        loadPinItems();
    	}
    }
    
    /**
     * Geocodes the typed text, capped at 10 matches. No match shows a toast, one match pans
     * straight to it, and several open a chooser. Afterwards it always closes the progress dialog
     * from the search button and hides the soft keyboard when a view has focus.
     */
    private void showLocationList() {
        EditText editAddress = (EditText) getView().findViewById(R.id.editTextAddress);
		String place_name = editAddress.getText().toString();
		Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        try {
            List<Address> addrList = geocoder.getFromLocationName(place_name, 10);
            if (addrList.isEmpty()) {
                Toast.makeText(getActivity(), "該当する場所が見つかりませんでした", Toast.LENGTH_SHORT).show();
            } else if (addrList.size() == 1) {
				startAnimateCamera(addrList.get(0));
            } else {
            	final List<Address> finalAddrList = addrList;
            	ArrayList<String> selAddressList = new ArrayList<String>();
				// Each label joins admin area, locality, sub-admin area and feature name through
				// Utils.getAddressString, in that order. Labels keep the same order as the
				// addresses, so which indexes finalAddrList directly.
				for (Address address : finalAddrList) {
					String listAddressStr = "";
					listAddressStr += Utils.getAddressString(address.getAdminArea(), false);
					listAddressStr += Utils.getAddressString(address.getLocality(), false);
					listAddressStr += Utils.getAddressString(address.getSubAdminArea(), true);
					listAddressStr += Utils.getAddressString(address.getFeatureName(), true);
					selAddressList.add(listAddressStr);
				}
				
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("検索結果");
                alert.setItems(selAddressList.toArray(new String[]{}), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startAnimateCamera(finalAddrList.get(which));
					}
				});
                alert.setNegativeButton("キャンセル", null);
                alert.show();
			}
        } catch (IOException e) {
        	Log.e(TAG, e.getMessage());
        	Toast.makeText(getActivity(), "サーバとの通信に失敗したため、検索ができませんでした。\n通信状態を確認して再度検索をしてください。",  Toast.LENGTH_LONG).show();
		}
        hideProgressDialog();
        if (getActivity().getCurrentFocus() != null) {
        	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken() , 0);
        }
	}
    
    private void startAnimateCamera(Address address) {
    	startAnimateCamera(address.getLatitude(), address.getLongitude());
    }
    /**
     * newLatLng only moves the target, so the current zoom level is kept.
     */
    private void startAnimateCamera(double latitude, double longitude) {
    	googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(latitude, longitude)));
    }
    
    /**
     * Shows a non-cancelable progress dialog and starts the server load.
     * mOnLoadItemListCompletionListener redraws the pins and dismisses the dialog. Does nothing
     * when no map exists.
     */
    public void startRefresh() {
    	if (googleMap != null) {

			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setMessage("検索中…");
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();		
			
			String key = "";
			int downloadCount = Utils.str2Int(
				ApplicationData.getInstance(getActivity().getApplicationContext()).getDownloadDataCount());
			int downloadTopIndex = 0;

			String loadTargetKindIds = 
				ApplicationData.getInstance(getActivity().getApplicationContext()).getLoadItemInfoTargetKindIds();
			int targetUserId  = 
				Utils.str2Int(ApplicationData.getInstance(getActivity().getApplicationContext()).getLoadItemInfoTargetUserId());

			SOCOCAClient client = new SOCOCAClient(getActivity().getApplicationContext());
			client.loadItemList(key, downloadCount, downloadTopIndex, loadTargetKindIds, targetUserId, 
				mOnLoadItemListCompletionListener);
    	}
    }

    /**
     * Fills the list from the cached find items and applies the same send-item filter as the
     * network callback. It does not draw; the caller runs loadPinItems afterwards.
     */
    private void startRefreshFromCache() {
    	Log.d(TAG, "startRefreshFromCache開始");
    	if (getActivity() != null) {

			mSerializableItemList = DbAccessManager.selectDbAllFindItem(getActivity().getApplicationContext());	
			ArrayList<ItemModel> sendItemList = DbAccessManager.selectDbAllSendItem(getActivity().getApplicationContext());
			for (ItemModel sendListItem : sendItemList) {
				for (int i = 0; i < mSerializableItemList.size(); i++) {
					if (sendListItem.getItemid() == mSerializableItemList.get(i).getItemid() ) {
						mSerializableItemList.remove(i);
						break;
					}
				}
			}
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
    	} else {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
    	}
    }
    
	@SuppressWarnings("unused")
	private ArrayList<ItemModel> getSendItems() {
		ArrayList<ItemModel> items = new ArrayList<ItemModel>();
		DbCtrl dbCtrl = new DbCtrl(getActivity().getApplicationContext());
		try{
			dbCtrl.open();
			ArrayList<DBItem> dbitems = dbCtrl.getSendItems(false);
			int ct = dbitems.size();
			for(int i=0;i<ct;i++){
				ItemModel item = new ItemModel();
				item.setMode( String.valueOf(dbitems.get(i).getMode() ) );
				item.setId( String.valueOf(dbitems.get(i).getId() ) );
				item.setSid( String.valueOf(dbitems.get(i).getSid() ) );
				item.setLatitude( dbitems.get(i).getLatitude() );
				item.setLongitude( dbitems.get(i).getLongitude() );
				item.setTitle( dbitems.get(i).getTitle() );
				item.setComment( dbitems.get(i).getComment() );
				item.setKeyword( dbitems.get(i).getKeyword() );
				item.setFilename( dbitems.get(i).getFilename() );
				item.setDatetime( dbitems.get(i).getDatetime() );
				item.setDatetimeV( Utils.getChangeDateB( dbitems.get(i).getDatetime() ) );
				item.setItemKind( dbitems.get(i).getItemKind() );
				
				items.add(item);
			}
		}catch(Exception se){
		}finally{
			if(dbCtrl != null) dbCtrl.close();
		}
		return items;
	}

    /**
     * Clears the map and adds one marker per list item. The icon is chosen by item kind and
     * comment and scaled for the screen density. Each snippet stores the item's list index as text
     * for showItemListDialog. An exception stops the loop and is logged, leaving the markers added
     * so far.
     */
    private void loadPinItems() {
    	googleMap.clear();
    	int density = Utils.getDensityDpi(getActivity());
    	KindIconFileSelector iconSelect = KindIconFileSelector.getInstance();
    	try {
	    	for (int i = 0; i < mSerializableItemList.size(); i++) {
	    		ItemModel item = mSerializableItemList.get(i);
				String iconFileName = iconSelect.getIconFileName(getActivity(), item.getItemKind(), item.getComment());
	    		Bitmap kindIconImage = BitmapUtils.getKindIconForGMapV2(getActivity().getApplicationContext(), item.getItemKind(), density, iconFileName);
	    		googleMap.addMarker(new MarkerOptions()
	    				.position(new LatLng(item.getLatitude(), item.getLongitude()))
	    				.title(item.getTitle())
	    				.snippet(String.valueOf(i))
	    				.icon(BitmapDescriptorFactory.fromBitmap(kindIconImage)));
	    		// Overwritten on every pass, so the last drawn icon's size is used as the tap
	    		// tolerance for all pins.
	    		mIconWidth = kindIconImage.getScaledWidth(density);
	    		mIconHeight = kindIconImage.getScaledHeight(density);
	    	}
    	} catch (Exception e) {
    		Log.e(TAG, e.getMessage(), e);
    	}
    }
    

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// Builds this fragment's menu only on phones, after clearing existing entries; on tablets
    	// the menu is left as it is.
    	if (!Utils.isTablet(getActivity().getApplicationContext())) {
	    	menu.clear();
	    	
	    	int order = 0;
	    	MenuItem item = menu.add(Menu.NONE, MENU_ID_REFRESH, order++, "更新");
	    	item.setIcon(R.drawable.ic_action_refresh);
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
			
			item = menu.add(Menu.NONE, MENU_ID_MAP_2_LIST, order++, "一覧画面を表示");
	    	item.setIcon(R.drawable.ic_action_map_2_list);
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);	
			
    	}
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids not handled here go to the superclass, whose return value is passed back.
        boolean ret = true;
        
        switch (item.getItemId()) {
        
        case MENU_ID_ADD_ITEM:
        	if (mOnList2MapActionListener != null) {
        		mOnList2MapActionListener.onAddItem();
        	}
        	break;
        	
        case MENU_ID_REFRESH:
			startRefresh();
        	break;

        case MENU_ID_MAP_2_LIST:
        	if (mOnList2MapActionListener != null) {
        		mOnList2MapActionListener.onMap2List();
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
    		// Requests GPS updates with a minimum time of 0 and distance of 0, i.e. as often as
    		// the provider delivers. The callbacks do nothing; the map's own my-location layer is
    		// enabled separately in createMap.
    		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    	}
	}
    
	@Override
	public void onPause() {
		super.onPause();
		if (googleMap != null) {
            // Stops the updates started in onResume and stores the current zoom, which
            // onActivityCreated applies the next time the map is built.
            mLocationManager.removeUpdates(this);		
            ApplicationData.getInstance(getActivity().getApplicationContext()).setList2MapZoomLevel(
            		googleMap.getCameraPosition().zoom);
		}
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    try {
		    // Removes the map fragment found through the activity's fragment manager.
		    // IllegalStateException, as thrown by a commit after the state is saved, is ignored so
		    // teardown continues.
		    SupportMapFragment f = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map);
		    if (f != null) 
		    	getFragmentManager().beginTransaction().remove(f).commit();
	    } catch (IllegalStateException e) {
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_MIC: {
			try {
				// Shows the recognizer's candidate phrases; the chosen one is appended to the
				// current address text with the cursor at the end. Any exception, such as from a
				// missing result intent, is only logged.
				final ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle("検索結果");
				alert.setItems(results.toArray(new String[] {}), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText editText = (EditText) getView().findViewById(R.id.editTextAddress);
						String editInputValue = editText.getText().toString();
						editInputValue += results.get(which);
						editText.setText(editInputValue);
						editText.setSelection(editInputValue.length());
					}
				});
				alert.setNegativeButton("キャンセル", null);
				alert.show();
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Shows the progress dialog, then builds the list dialog 100 ms later so the spinner can
		// draw first. Returning true consumes the tap, so the map skips its default marker
		// behavior.
		showProgressDialog(null);
		final Marker curMarker = marker;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showItemListDialog(curMarker);
			}
		}, 100);
		return true;
	}
	
	/**
	 * Inclusive box test centered on the tapped pin, with a half-width of three quarters of an
	 * icon in integer math. For a 48×48 icon the tolerance is 36 px, so a pin at dx=30 and dy=36
	 * is grouped and one at dx=37 is not.
	 */
	private boolean isShowListDialog(Point targetPoint, Point pinItemPos) {
		boolean ret = false;
		
		if (targetPoint.x - mIconWidth * 3 / 4 <= pinItemPos.x && 
				targetPoint.y - mIconHeight * 3 / 4 <= pinItemPos.y &&
				targetPoint.x + mIconWidth * 3 / 4 >= pinItemPos.x && 
				targetPoint.y + mIconHeight * 3 / 4 >= pinItemPos.y) {
			ret = true;
		}
		
		return ret;
	}
	
	private void showItemListDialog(Marker marker) {

		// マップの投影を取得
		Projection proj = googleMap.getProjection();
		// Works in screen pixels, so which pins are grouped depends on the current zoom level.
		Point selPos = proj.toScreenLocation(marker.getPosition());
		
		final ArrayList<ItemModel> list = new ArrayList<ItemModel>();
		// Turns the snippet back into an index into the list, which relies on the list not having
		// changed since loadPinItems.
		int mapItemIdx = Integer.parseInt(marker.getSnippet());
		
		// マーカーと同じ位置にあるピン情報を取得する
		ItemModel selectedItem = mSerializableItemList.get(mapItemIdx);
		list.add(selectedItem);
		for (ItemModel item : mSerializableItemList) {
			// The tapped item comes first. Others with the same sid as it are skipped, and the
			// rest are added when their screen position passes isShowListDialog.
			if (!item.getSid().equals(selectedItem.getSid())) {
				Point pos = proj.toScreenLocation(new LatLng(item.getLatitude(), item.getLongitude()));
				if (isShowListDialog(selPos, pos)) {
					list.add(item);
				} 
			} else {
				continue;
			}
		}
		
		SerializeableItemListAdapter adapter = new SerializeableItemListAdapter(getActivity(), list);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Copies the chosen item into a SerializableItem with mode "update" and hands it
				// to the host activity; nothing happens without a listener.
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
				
				if (mOnList2MapActionListener != null) {
					mOnList2MapActionListener.onItemSelected(List2MapFragment.this, selectedItem);
				}
			}
		});
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setNegativeButton("閉じる", null);
		alertDialogBuilder.show();
		// Closes the dialog opened by onMarkerClick once the list dialog is shown.
		hideProgressDialog();
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// 何もしない
	}
	
	@Override
	public void onProviderDisabled(String provider) {
		// 何もしない
	}

	@Override
	public void onProviderEnabled(String provider) {
		// 何もしない
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// 何もしない
	}
	
	/**
	 * Replaces the stored dialog reference with a new non-cancelable dialog, using a default
	 * loading message when msg is null.
	 */
	private void showProgressDialog(String msg) {
		mProgressDialog= new ProgressDialog(getActivity());
		String showMsg = msg != null ? msg : "データ読込み中…";
		mProgressDialog.setMessage(showMsg);
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();		
	}
	
	/**
	 * Dismisses only the dialog created most recently.
	 */
	private void hideProgressDialog() {
		mProgressDialog.dismiss();
	}
	
	/**
	 * Process-wide static map from kind to index, shared by all callers; getIndex returns 0 for
	 * any kind not set.
	 */
	public static class KindtoIndex {
		private static HashMap<Integer, Integer> kIndex = 
				new HashMap<Integer, Integer>();
			
		public static int getIndex(Integer kind) {
			int ret = 0;
			if (kIndex.containsKey(kind)) {
				ret = kIndex.get(kind);
			}
			return ret;
		}
			
		public static void setIndex(Integer key, int index) {
			kIndex.put(key, index);
		}
	}

	/**
	 * Implemented by the host activity to take over add-item, switch-to-list and item-selection
	 * actions.
	 */
	public interface OnList2MapActionListener {
		public void onAddItem();
		public void onMap2List();
		public void onItemSelected(List2MapFragment fragment, SerializableItem selectedItem);
	}
	
}
