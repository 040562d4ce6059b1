/*
 * Sets up an ActionBarSherlock action bar with a custom view chosen by BarConfig's type, keeps
 * references to that view's children, and forwards clicks and text edits to listeners registered
 * later. The same object is also the BaseAdapter for the DROPDOWN popup list over mItems, so popup
 * rows and bar buttons share one onClick. Only the view fields for the configured type are filled
 * in, so methods meant for another type (setTitle on a SEARCH bar, setSearchText on a DEFAULT bar)
 * hit null fields. Listeners are checked for null only when an event arrives.
 */
package com.bravenix.xrun.component;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.bravenix.applib.utils.OtzLog;
import com.bravenix.xrun.R;
import com.bravenix.xrun.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This class used by activity,to handle drect view action.
 * 
 *
 */


public class ActionBarController extends BaseAdapter implements View.OnClickListener,TextWatcher{
	
	/**
	 * content becomes the row text. tag is stored on the row's content view and handed to
	 * OnItemClickListener.click when that row is tapped.
	 */
	public static class PopupItem{
		public String content;
		public Object tag;
	}
	
	public interface OnBackClickListener{
		public void onBack();
	}
	
	public interface OnRightClickListener{
		public void onClick();
	}
	
	/**
	 * onSearchChanged gets the full text after each edit, and null when the field gains focus.
	 * onSearch fires only from the search button, and only with non-empty text.
	 */
	public interface OnSearch{
		public void onSearchChanged(String search);
		public void onSearch(String query);
	}
	
	public interface OnItemClickListener{
		public void click(Object source);
	}
	
	/**
	 * Built through the generate factories. The title and label forms leave typ at DEFAULT. Popup
	 * items, header and footer labels, searchPop and the right image must be set before the config
	 * reaches the controller's constructor, which reads them only there.
	 */
	public static class BarConfig {
		public static enum BarType{
			DEFAULT,
			SEARCH,
			DROPDOWN,
			RUNNING,
			USER
		}
		
		private String title = null;
		private String rightLabel = null;
		/**
		 * -1 means no right image. The constructor then hides the image view when there is also no
		 * right label.
		 */
		private int rightResourceId= -1;
		private BarType typ=BarType.DEFAULT;
		private String itemsHeaderLabel;
		private String itemsFooterLabel;
		private List<PopupItem> popItems;
		
		/**
		 * When false, the SEARCH bar hides its search button, so onSearch can never fire.
		 */
		private boolean searchPop=false;
		private boolean leftVisible=true;
		
		private BarConfig(BarType t){
			typ=t;
		}

		private BarConfig(String title,String lbr){
			this.title=title;
			this.rightLabel=lbr;
		}
		
		private BarConfig(String title,String lbr,boolean isleftVis){
			this.title=title;
			this.rightLabel=lbr;
			this.setLeftVisible(isleftVis);
		}
		
		public static BarConfig generate(String title,String lbr){
			return new BarConfig(title,lbr);
		}
		
		public static BarConfig generate(String title,String lbr,boolean isleftVis){
			return new BarConfig(title,lbr,isleftVis);
		}
		
		public static BarConfig generate(BarType t){
			return new BarConfig(t);
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getRightLabel() {
			return rightLabel;
		}

		public void setRightLabel(String rightLabel) {
			this.rightLabel = rightLabel;
		}

		public BarType getTyp() {
			return typ;
		}

		public void setTyp(BarType typ) {
			this.typ = typ;
		}

		public String getItemsHeaderLabel() {
			return itemsHeaderLabel;
		}

		public void setItemsHeaderLabel(String itemsHeaderLabel) {
			this.itemsHeaderLabel = itemsHeaderLabel;
		}

		public String getItemsFooterLabel() {
			return itemsFooterLabel;
		}

		public void setItemsFooterLabel(String itemsFooterLabel) {
			this.itemsFooterLabel = itemsFooterLabel;
		}

		public boolean isLeftVisible() {
			return leftVisible;
		}

		public void setLeftVisible(boolean leftVisible) {
			this.leftVisible = leftVisible;
		}

		public List<PopupItem> getPopItems() {
			return popItems;
		}

		public void setPopItems(List<PopupItem> popItems) {
			this.popItems = popItems;
		}
		
		public boolean isSearchPop() {
			return searchPop;
		}

		public void setSearchPop(boolean searchPop) {
			this.searchPop = searchPop;
		}
		
		public int getRightResourceId() {
			return rightResourceId;
		}

		public void setRightResourceId(int rightResourceId) {
			this.rightResourceId = rightResourceId;
		}

	};

	private Context mContext;
	private ActionBar mActionBar;
	private BarConfig mConfig;
	
	private TextView mTitleView;
	private TextView mRightView; 
	private ImageView mRightView2;
	private View mSearchLeft; 
	private ImageView mCancelBtn;
	private EditText mSearchEdit;
	private Button mSearchBtn;
	private ImageView runningActionBar;
	private TextView runningDistance;
	private TextView runningTime;
	private TextView runningCost;
	
	private PopupWindow dropdownPopWindow;
	private UIUtils.DropdownPopViewHolder popHolder;
	
	private List<PopupItem> mItems=new ArrayList<PopupItem>();
	
	private OnBackClickListener backListener;
	private OnRightClickListener rightListener;
	private OnSearch searchListener;
	private OnItemClickListener itemClickListener;
	

	/**
	 * USER and DEFAULT share one layout and differ only in background. Each other type inflates
	 * its own layout through its init method.
	 */
	public ActionBarController(Context ctx,ActionBar ab,BarConfig config){
		mContext=ctx;
		mActionBar=ab;
		mConfig=config;
		//set default
		mActionBar.setDisplayShowHomeEnabled(false);
		mActionBar.setDisplayShowTitleEnabled(false);
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowCustomEnabled(true);
		if(config.getTyp()==BarConfig.BarType.USER){
			mActionBar.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.actionbar_user));
		}
		else{
			mActionBar.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.actionbar_bg));
		}
		
		if(config.getTyp() == BarConfig.BarType.DEFAULT || config.getTyp() == BarConfig.BarType.USER){
			initActionBar();
			mTitleView.setText(config.getTitle());
			// A right label takes priority over a right image. With no label and resource id -1,
			// both are hidden. With no label and an id set, the text view is hidden and the image
			// shows that resource.
			if(config.getRightLabel() == null){
				mRightView.setVisibility(View.GONE);
				if(config.getRightResourceId() == -1)
					mRightView2.setVisibility(View.GONE);
				else{
					mRightView2.setBackgroundResource(config.getRightResourceId());
				}
			}
			else{
				mRightView2.setVisibility(View.GONE);
				mRightView.setText(config.getRightLabel());
			}
			if(!config.isLeftVisible()){
				// INVISIBLE rather than GONE keeps the button's space, so the title stays where it
				// was.
				mCancelBtn.setVisibility(View.INVISIBLE);
			}
			mCancelBtn.setOnClickListener(this);
			mRightView.setOnClickListener(this);
		}
		else if(config.getTyp() == BarConfig.BarType.SEARCH){
			initSearchBar();
		}
		else if(config.getTyp() == BarConfig.BarType.RUNNING){
			initRunningBar();
		}
		else if(config.getTyp() == BarConfig.BarType.DROPDOWN){
			// A null list keeps the empty default, so getCount returns 0 rather than failing.
			if(config.getPopItems() != null)
				mItems=config.getPopItems();
			initDropdownBar();
		}
	}
	
	/**
	 * Valid only for DEFAULT, USER and DROPDOWN bars, where mTitleView is set.
	 */
	public void setTitle(String str){
		mTitleView.setText(str);
	}
	
	/**
	 * Valid only for SEARCH bars. Because this object is the field's TextWatcher, setting text
	 * also reaches onSearchChanged.
	 */
	public void setSearchText(String str){
		mSearchEdit.setText(str);
	}
	
	public void onSearchBack(){
		OtzLog.i("search", "back");
		mSearchEdit.clearFocus();
	}
	
	public void onSearchFocus(){
		mSearchEdit.requestFocus();
	}
	
	/**
	 * Replaces the list reference and refreshes the popup rows. The bar title keeps the text it
	 * was given at construction.
	 */
	public void setItems(List<PopupItem> items){
		mItems=items;
		this.notifyDataSetChanged();
	}
	
	@SuppressWarnings("deprecation")
	private void initActionBar(){
		View viewTitleBar = LayoutInflater.from(mContext).inflate(R.layout.action_bar_default, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.FILL_PARENT,Gravity.CENTER);
		mActionBar.setCustomView(viewTitleBar, lp);
		
		mTitleView = (TextView)mActionBar.getCustomView().findViewById(R.id.action_title);
		mCancelBtn = (ImageView)mActionBar.getCustomView().findViewById(R.id.action_cancel_icon);
		mRightView = (TextView)mActionBar.getCustomView().findViewById(R.id.action_right_button);
		mRightView2  = (ImageView)mActionBar.getCustomView().findViewById(R.id.action_right_button2);
		// Both the label and the left area route to onClick, where their ids share cases with the
		// right button and the back button.
		mActionBar.getCustomView().findViewById(R.id.action_right_label).setOnClickListener(this);
		mActionBar.getCustomView().findViewById(R.id.actionbar_left).setOnClickListener(this);
	}
	
	@SuppressWarnings("deprecation")
	private void initDropdownBar(){
		View viewTitleBar = LayoutInflater.from(mContext).inflate(R.layout.action_bar_default, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.FILL_PARENT,Gravity.CENTER);
		mActionBar.setCustomView(viewTitleBar, lp);
		
		mTitleView = (TextView)mActionBar.getCustomView().findViewById(R.id.action_title);
		mCancelBtn = (ImageView)mActionBar.getCustomView().findViewById(R.id.action_cancel_icon);
		mRightView = (TextView)mActionBar.getCustomView().findViewById(R.id.action_right_button);
		mRightView.setVisibility(View.INVISIBLE);   //used to center the view
		
		// With an empty list the title gets no text, no arrow and no click listener, so the popup
		// cannot be opened from it.
		if(mItems.size() > 0){
			mTitleView.setText(mItems.get(0).content);
			UIUtils.setTextViewImage(mTitleView, R.drawable.dropdowndown, 2);
			mTitleView.setOnClickListener(this);
		}
		
		mCancelBtn.setOnClickListener(this);
		
		// Runs after the title setup, so the popup exists before a title tap can call showPopView.
		initialPopView();
		
	}

	@SuppressWarnings("deprecation")
	private void initSearchBar(){
		View viewSearchBar = LayoutInflater.from(mContext).inflate(R.layout.action_bar_search, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.FILL_PARENT, Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
		mActionBar.setCustomView(viewSearchBar, lp);
		mSearchEdit=(EditText) viewSearchBar.findViewById(R.id.action_searchbar_text);
		mSearchBtn = (Button)viewSearchBar.findViewById(R.id.action_searchbar_search);
		mSearchBtn.setOnClickListener(this);
		mSearchLeft=viewSearchBar.findViewById(R.id.action_searchbar_left);
		mSearchLeft.setOnClickListener(this);
		
		if(!mConfig.isSearchPop()){
			mSearchBtn.setVisibility(View.GONE);
		}
		
        mSearchEdit.clearFocus();
        mSearchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				OtzLog.i("search text", String.valueOf(hasFocus));
				if(hasFocus && searchListener!=null){
					searchListener.onSearchChanged(null);
				}
			}
			  	
		});
        mSearchEdit.addTextChangedListener(this);
        mSearchEdit.requestFocus();

	}
	
	@SuppressWarnings("deprecation")
	private void initRunningBar(){
		View viewSearchBar = LayoutInflater.from(mContext).inflate(R.layout.action_bar_running, null);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(LayoutParams.FILL_PARENT, 
				LayoutParams.FILL_PARENT, Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL);
		mActionBar.setCustomView(viewSearchBar, lp);
		runningDistance=(TextView) viewSearchBar.findViewById(R.id.action_running_distance);
		runningTime=(TextView) viewSearchBar.findViewById(R.id.action_running_time);
		runningCost=(TextView) viewSearchBar.findViewById(R.id.action_running_cost);
	}
	
    @SuppressWarnings("deprecation")
    private void initialPopView(){
		// Each part is built once, behind a null guard. The popup's ListView uses this controller
		// as its adapter, so rows come from getView below.
		if(popHolder == null){
			//init pop
			popHolder = UIUtils.generateDropdownPopView(mContext);
			popHolder.view.setOnClickListener(this);
			popHolder.listView.setAdapter(this);
			if(mConfig.getItemsHeaderLabel() != null){
				UIUtils.DropdownItemViewHolder h = UIUtils.generateDropDownHeaderView(mContext);
				h.contentView.setText(mConfig.getItemsHeaderLabel());
				popHolder.listView.addHeaderView(h.view);
			}
			// Without a footer label the footer is hidden instead of being left empty.
			if(mConfig.getItemsFooterLabel() != null){
				popHolder.footerView.setText(mConfig.getItemsFooterLabel());
				popHolder.footerView.setOnClickListener(this);
			}
			else
				popHolder.footerView.setVisibility(View.GONE);
		}
		
		if(dropdownPopWindow == null){
			// The popup fills the screen and is focusable and touchable outside, with a
			// transparent background, so touches outside it can dismiss it.
			dropdownPopWindow = new PopupWindow(popHolder.view,LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			dropdownPopWindow.setFocusable(true);
			dropdownPopWindow.setOutsideTouchable(true);
			dropdownPopWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.color.transparent));
			
			dropdownPopWindow.update();
		}
	}
	
	/**
	 * dropdownPopWindow exists only for DROPDOWN bars, so this is reached only through a title tap
	 * on such a bar.
	 */
	private void showPopView(){
		dropdownPopWindow.showAsDropDown(mActionBar.getCustomView());
	}
	
	/**
	 * Only valid for DROPDOWN bars. Row clicks do not dismiss the popup themselves, so callers
	 * close it here, usually from their OnItemClickListener.
	 */
	public void hidePopView(){
		dropdownPopWindow.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.actionbar_left:
		case R.id.action_cancel_icon:
		case R.id.action_searchbar_left:
		case R.id.action_searchbar_back:
			if(this.backListener != null)
				this.backListener.onBack();
			break;
		case R.id.action_right_button:
		case R.id.action_right_label:
			if(this.rightListener != null)
				this.rightListener.onClick();
			break;
		case R.id.action_title:
			this.showPopView();
			break;
		case R.id.action_searchbar_search:
			// Empty text is ignored, so onSearch always receives at least one character.
			String str=mSearchEdit.getText().toString();
			if(str.length() > 0 && searchListener!=null){
				searchListener.onSearch(str);
			}
			break;
		case R.id.dropdown_list_item_content:
			if(itemClickListener != null){
				itemClickListener.click(v.getTag());
			}
			break;
		}
	}

	public OnBackClickListener getBackListener() {
		return backListener;
	}

	public void setBackListener(OnBackClickListener backListener) {
		this.backListener = backListener;
	}
	
	public void setRightListener(OnRightClickListener rightListener) {
		this.rightListener = rightListener;
	}

	public OnSearch getSearchListener() {
		return searchListener;
	}
	
	public void setSearchListener(OnSearch searchListener) {
		this.searchListener = searchListener;
	}

	public ImageView getRunningActionBar() {
		return runningActionBar;
	}

	public void setRunningActionBar(ImageView runningActionBar) {
		this.runningActionBar = runningActionBar;
	}

	public TextView getRunningDistance() {
		return runningDistance;
	}

	public void setRunningDistance(TextView runningDistance) {
		this.runningDistance = runningDistance;
	}

	public TextView getRunningTime() {
		return runningTime;
	}

	public void setRunningTime(TextView runningTime) {
		this.runningTime = runningTime;
	}

	public TextView getRunningCost() {
		return runningCost;
	}

	public void setRunningCost(TextView runningCost) {
		this.runningCost = runningCost;
	}
	
	@Override
	public int getCount() {
		// Counts only mItems. A header added in initialPopView is handled by the ListView and is
		// not counted here.
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		UIUtils.DropdownItemViewHolder holder = null;
		if(convertView == null){
			holder = UIUtils.generateDropdownItemView(mContext);
			convertView = holder.view;
			holder.contentView.setOnClickListener(this);
		}
		else{
			holder = (UIUtils.DropdownItemViewHolder)convertView.getTag();
		}
		
		holder.contentView.setText(mItems.get(pos).content);
		holder.contentView.setTag(mItems.get(pos).tag);
		
		return convertView;
	}
	
	public OnItemClickListener getItemClickListener() {
		return itemClickListener;
	}

	public void setItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Forwards the full current text, not just the changed span, after every edit, including
		// edits made by setSearchText.
		if(searchListener!=null){
			searchListener.onSearchChanged(s.toString());
		}	

	}

	
}
