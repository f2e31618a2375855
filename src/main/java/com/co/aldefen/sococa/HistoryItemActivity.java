/*
 * Shows one entry of an item's history in three swipeable tabs: text, map and files. onCreate
 * reads the current item, the history list and a starting index from the intent. initControls
 * builds the ActionBar tabs, the previous/next buttons and an ItemViewPager, and updateHistoryItem
 * rebuilds the three fragments for the selected entry. The buttons change
 * mSelectedHistoryItemIndex and call updateHistoryItem again, while tab selection and page changes
 * keep the ActionBar and the pager in step. Every touch also passes through a GestureDetector that
 * enables pager swiping near the screen edges and disables it inside the map tab.
 */
package com.co.aldefen.sococa;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.co.aldefen.fragment.FilesViewFragment;
import com.co.aldefen.fragment.ItemFragment;
import com.co.aldefen.fragment.ItemLocationFragment;
import com.co.aldefen.models.SerializableItem;
import com.co.aldefen.utils.Utils;
import com.google.android.maps.MapView;

import java.util.ArrayList;

public class HistoryItemActivity extends ActionBarActivity implements ActionBar.TabListener {

  public static final String TAG = HistoryItemActivity.class.getSimpleName();

  /**
   * Intent extra keys read in onCreate; callers supply the current item and the history list, and
   * optionally the index, which defaults to 0.
   */
  public static final String ARGUMENTS_NAME_CURRENT_ITEM = "currentItem";
  public static final String ARGUMENTS_NAME_HISTORY_ITEMS = "historyItems";
  public static final String ARGUMENTS_NAME_SELECTED_HISTORY_ITEM_INDEX = "selectedHistoryItemIndex";

  // タブ表示ページView
  private ItemViewPager mItemViewPager;

  /**
   * dispatchTouchEvent feeds it every touch, so its onDown can change pager scrolling before the
   * pager handles the event.
   */
  private GestureDetector mGestureDetector;

  private ArrayList<SerializableItem> mHistoryItems;
  /**
   * Index into mHistoryItems; the buttons keep it between 1 and size - 1, and it also drives the
   * counter text.
   */
  private int mSelectedHistoryItemIndex;
  private SerializableItem mCurrentItem;

  private ImageButton mPrevButton;
  private ImageButton mNextButton;
  private TextView mDateTimeTextView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 背景をクリックした際、ソフトキーボードが入力モード表示されないために無効化
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    setContentView(R.layout.activity_history_item);

    // 外部からのパラメータを受け取る
    if (getIntent() != null && getIntent().getExtras() != null) {
      mCurrentItem = (SerializableItem) getIntent().getSerializableExtra(ARGUMENTS_NAME_CURRENT_ITEM);
      mHistoryItems = (ArrayList<SerializableItem>) getIntent().getSerializableExtra(ARGUMENTS_NAME_HISTORY_ITEMS);
      mSelectedHistoryItemIndex = getIntent().getIntExtra(ARGUMENTS_NAME_SELECTED_HISTORY_ITEM_INDEX, 0);
    }

    // 画面初期化処理
    initControls();

    // 画面更新処理
    updateHistoryItem();
  }

  /**
   * 画面初期化
   *
   * @return なし
   *
   */
  private void initControls() {

    final ActionBar actionBar = getSupportActionBar();
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
    actionBar.setTitle("履歴");
    actionBar.setHomeButtonEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);

    // ActionBar作成
    for (int i = 0; i < 3; i++) {
      // Tab positions 0 to 2 match the pager pages; onTabSelected moves the pager to the tapped
      // tab's position.
      actionBar.addTab(actionBar.newTab().setText(tabPosition2Text(i)).setTabListener(this));
    }

    // 前へボタン作成
    mPrevButton = (ImageButton) findViewById(R.id.prevButton);
    mPrevButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        // Going back stops at index 1, so index 0 is shown only when the intent starts there.
        if (mSelectedHistoryItemIndex > 1) {
          mSelectedHistoryItemIndex--;
          updateHistoryItem();
        }
      }
    });

    // 次へボタン作成
    mNextButton = (ImageButton) findViewById(R.id.nextButton);
    mNextButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Example: with 5 entries the index can rise to 4; at 4, 4 + 1 is not less than 5 and the
        // click does nothing.
        if (mHistoryItems.size() > mSelectedHistoryItemIndex + 1) {
          mSelectedHistoryItemIndex++;
          updateHistoryItem();
        }
      }
    });

    mDateTimeTextView = (TextView) findViewById(R.id.datetimeTextView);

    // 画面端をタッチした時のみページ切り替えを許可するための処理
    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {

        boolean ret = false;

        // A touch before the pager exists is ignored.
        if (mItemViewPager == null) {
          ret = false;
        } else if ((e != null && e.getX() < 50)
            || (e != null && e.getX() > Utils.getDisplayWidth(getApplicationContext()) - 50)) {
          // A touch within 50 pixels of the left or right display edge enables swiping, so the map
          // tab can still be left by swiping from an edge.
          mItemViewPager.enableScroll();
          ret = true;
        } else {
          // Elsewhere on the map page swiping is disabled again, leaving the drag to the map.
          if (mItemViewPager.getCurrentItem() == 1) {
            mItemViewPager.disableScroll();
          }
          ret = super.onDown(e);
        }
        return ret;
      }
    };
    mGestureDetector = new GestureDetector(getApplicationContext(), gestureListener);

    // タブ表示（ViewPager）作成
    mItemViewPager = new ItemViewPager(this);
    // The pager needs an id because FragmentPagerAdapter builds its fragment tags from it, and
    // findFragmentByPosition relies on the same tags.
    mItemViewPager.setId(R.id.itemViewPager);
    mItemViewPager.setPageMargin(20);
    // A limit of 3 keeps all three pages alive instead of recreating them while swiping.
    mItemViewPager.setOffscreenPageLimit(3);
    mItemViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

      @Override
      public void onPageSelected(int position) {
        // Keeps the ActionBar tab in step with swipes; the map page (1) disables touch swiping and
        // the other pages enable it.
        actionBar.setSelectedNavigationItem(position);

        // 地図画面の場合、タッチによる切り替えを禁止
        if (position == 1) {
          mItemViewPager.disableScroll();
        } else {
          mItemViewPager.enableScroll();
        }
      }
    });

    // Viewに追加
    FrameLayout rootLayout = (FrameLayout) findViewById(R.id.viewPagerContainer);
    rootLayout.addView(mItemViewPager);
  }

  /**
   * タブ番号からタブ名称を取得する
   *
   * @param tabPosition
   *          タブポジション
   * @return タブの表示名称
   * @throws なし
   *
   */
  private String tabPosition2Text(int tabPosition) {
    // Positions outside 0 to 2 give an empty tab title.
    String ret = "";
    switch (tabPosition) {
    case 0:
      ret = "テキスト";
      break;
    case 1:
      ret = "地図";
      break;
    case 2:
      ret = "ファイル";
      break;
    default:
      break;
    }
    return ret;
  }

  /**
   * 履歴のテキスト・地図・ファイル情報を表示させる
   *
   */
  private void updateHistoryItem() {

    // At index 1 the previous button is disabled and its image cleared, matching the lower bound
    // its click handler keeps.
    if (mSelectedHistoryItemIndex == 1) {
      mPrevButton.setEnabled(false);
      mPrevButton.setImageBitmap(null);
    } else {
      mPrevButton.setEnabled(true);
      mPrevButton.setImageResource(R.drawable.ic_action_previous_item);
    }

    // At the last index the next button is disabled and its image cleared in the same way.
    if (mSelectedHistoryItemIndex == mHistoryItems.size() - 1) {
      mNextButton.setEnabled(false);
      mNextButton.setImageBitmap(null);
    } else {
      mNextButton.setEnabled(true);
      mNextButton.setImageResource(R.drawable.ic_action_next_item);
    }

    SerializableItem currentHistoryItem = mHistoryItems.get(mSelectedHistoryItemIndex);
    // The counter shows the index over size - 1; for example, index 2 of 5 entries reads (2/4).
    int totalCount = mHistoryItems.size() - 1;
    mDateTimeTextView.setText(currentHistoryItem.updatetime + " (" + mSelectedHistoryItemIndex + "/"
        + totalCount + ")");

    // The open page is remembered so the rebuilt adapter reopens the same tab at the end.
    int currentItemPosition = mItemViewPager.getCurrentItem();

    // FragmentPagerAdapter looks up fragments by tag and reuses any it finds. The old three are
    // therefore removed, and the removal is executed at once, before the new adapter is set;
    // otherwise the pager would keep showing the previous entry. On the first call there is no
    // adapter and this step is skipped.
    if (mItemViewPager.getAdapter() != null) {
      getSupportFragmentManager().beginTransaction()
          .remove(findFragmentByPosition(0))
          .remove(findFragmentByPosition(1))
          .remove(findFragmentByPosition(2))
          .commit();
      getSupportFragmentManager().executePendingTransactions();
    }

    // readmode is set on the selected history object before it goes to the text and map fragments.
    currentHistoryItem.readmode = true;

    // テキストタブの作成
    ItemFragment itemFragment = new ItemFragment();
    Bundle itemFragmentParams = new Bundle();
    itemFragmentParams.putSerializable("historyItem", currentHistoryItem);
    itemFragment.setArguments(itemFragmentParams);

    // 地図タブの作成
    ItemLocationFragment itemLocationFragment = new ItemLocationFragment();
    Bundle itemLocationFragmentParams = new Bundle();
    itemLocationFragmentParams.putSerializable("mItemParam", currentHistoryItem);
    itemLocationFragment.setArguments(itemLocationFragmentParams);

    // ファイルタブ作成（常に最終更新時の添付ファイルを使用するので、親データを使用する）
    FilesViewFragment filesViewFragment = new FilesViewFragment();
    Bundle filesViewFragmentParams = new Bundle();
    // The files tab always gets mCurrentItem rather than the selected history entry, so it shows
    // the item's own attachments for every entry.
    mCurrentItem.readmode = true;
    filesViewFragmentParams.putSerializable("mItemParam", mCurrentItem);
    filesViewFragment.setArguments(filesViewFragmentParams);

    // ViewPagerにタブ表示データをセットする
    mItemViewPager.setAdapter(new ItemViewPagerAdapter(getSupportFragmentManager(), itemFragment,
        itemLocationFragment, filesViewFragment));

    mItemViewPager.setCurrentItem(currentItemPosition);
  }

  /**
   * タブ番号（ポジション）からFragmentを取得する
   *
   * @param position
   * @return Fragment
   * @throws なし
   */
  private Fragment findFragmentByPosition(int position) {
    // Rebuilds the tag FragmentPagerAdapter gives its fragments, android:switcher: plus the pager
    // id, a colon and the item id. It requires an adapter to be set.
    FragmentPagerAdapter fragmentPagerAdapter = (FragmentPagerAdapter) mItemViewPager.getAdapter();
    return getSupportFragmentManager().findFragmentByTag(
        "android:switcher:" + mItemViewPager.getId() + ":" + fragmentPagerAdapter.getItemId(position));
  }

  /**
   * タッチされた時の処理
   *
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {

    // Every touch reaches the detector first; its return value is ignored, so normal dispatch
    // always continues.
    mGestureDetector.onTouchEvent(ev);

    return super.dispatchTouchEvent(ev);
  }

  /**
   * タブが選択された時の処理
   *
   * @return なし
   *
   */
  @Override
  public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
    // Tabs are added in initControls before the pager exists, and adding the first tab can select
    // it, so the pager may still be null here.
    if (mItemViewPager != null) {
      mItemViewPager.setCurrentItem(tab.getPosition());
    }
  }

  /**
   * タブが選択されなくなった時の処理
   *
   * @return なし
   *
   */
  @Override
  public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
  }

  /**
   * タブが再選択（タブが選択されたのち、再度選択されるとき）された時の処理
   *
   * @return なし
   *
   */
  @Override
  public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
  }

  /**
   * ActionBarのアイコンが選択された時の処理
   *
   * @return boolean
   *
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean ret = false;

    switch (item.getItemId()) {
    case android.R.id.home:
      // The ActionBar home/up icon just closes this screen.
      finish();
      break;
    default:
      ret = super.onOptionsItemSelected(item);
      break;
    }

    return ret;
  }

  public static class Exchanger {
    public static MapView mMapView;
  }

}
