/*
 * A right-aligned panel of coloured page tabs that slides in and out beside a toggle button.
 * setDocument fills a vertical list inside a scroll view with one text view per tab, storing each
 * tab's pageId as the view's tag, and hides the button when there are no tabs. A tap on the button
 * or on any tab toggles the panel through the button's selected state, and a tab tap also passes
 * its page id to the listener. Sliding animates the translationX of this whole view by the scroll
 * view's width.
 */
package net.cynelin.pagetoflip;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.xml.Tab;

public class TabView extends RelativeLayout implements View.OnClickListener {
	
	ImageView mTabButton;
	OnTabClickListener mListener;
	ScrollView mScrollView;
	LinearLayout mTabList;
	/**
	 * Tabs of the last document set; null before setDocument is first called.
	 */
	ArrayList<Tab> mTabs;
	
	public TabView(Context context) {
		super(context);
		init(context);
	}	
	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);	
	}
	public TabView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);		
	}
	
	public void setOnTabClickListener(OnTabClickListener listener){
		mListener = listener;
	}
	
	public void setDocument(Document document) {
		mTabs = document.getTabs();
		// Old tab views are removed each time, so calling this again replaces the list rather than
		// adding to it.
		mTabList.removeAllViews();
		if (mTabs == null || mTabs.size() == 0) {
			mTabButton.setVisibility(GONE);
		} else {
			mTabButton.setVisibility(VISIBLE);
			Resources resources = getResources();
			final int defaultButton = resources
					.getDimensionPixelSize(net.cynelin.pagetoflip.viewer.R.dimen.default_button_size);
			for (Tab tab : mTabs) {
				// Each tab is three button sizes wide and one high. With a 48 px button size that
				// is 144 by 48 px, the same width as the scroll view.
				LayoutParams params = new LayoutParams(defaultButton * 3, defaultButton);
				TextView v = new TextView(getContext());
				v.setPadding(10, 10, 10, 10);
				v.setGravity(Gravity.CENTER_VERTICAL);
				// Color.parseColor throws IllegalArgumentException on a string it cannot read, so
				// tabtextcolor and tabcolor must be valid colour strings.
				v.setTextColor(Color.parseColor(tab.tabtextcolor));
				v.setBackgroundColor(Color.parseColor(tab.tabcolor));				
				v.setText(tab.tabtext);
				// onClick passes this tag to the listener, but only when it is a Long.
				v.setTag(tab.pageId);
				v.setOnClickListener(this);
				mTabList.addView(v, params);
			}
			
		}
	}
	/**
	 * Builds the button and the list in code. The scroll view is pinned to the right edge and the
	 * button sits to its left, and both start hidden. Dividers between tabs are set only on API 11
	 * and later, where LinearLayout supports them.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void init(Context context){
		mTabButton = new ImageView(context);
		mTabButton.setId(IdGenerator.generateViewId());
		mTabButton.setImageResource(Utils.getThemeResourceId(context.getTheme(),
				net.cynelin.pagetoflip.viewer.R.attr.ic_menu_tab));
		mTabButton.setBackgroundResource(Utils.getThemeResourceId(
				context.getTheme(), net.cynelin.pagetoflip.viewer.R.attr.viewer_menu_button_bg));
		mTabButton.setOnClickListener(this);
		mTabButton.setVisibility(GONE);
		
		mScrollView = new ScrollView(context);
		mScrollView.setId(IdGenerator.generateViewId());
		mScrollView.setVisibility(GONE);
		
		mTabList = new LinearLayout(context);
		mTabList.setId(IdGenerator.generateViewId());
		mTabList.setOrientation(LinearLayout.VERTICAL);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			mTabList.setDividerDrawable(
					context.getResources()
							.getDrawable(net.cynelin.pagetoflip.viewer.R.drawable.menu_item_divider));
			mTabList.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
		}
		Resources resources = getResources();
		final int defaultButton = resources
				.getDimensionPixelSize(net.cynelin.pagetoflip.viewer.R.dimen.default_button_size);
		LayoutParams tabButtonParams = new LayoutParams(defaultButton,
				defaultButton);
		LayoutParams scrollParams = new LayoutParams(defaultButton * 3,
				LayoutParams.WRAP_CONTENT);
		FrameLayout.LayoutParams tabListParams = new FrameLayout.LayoutParams(
				defaultButton * 3, LayoutParams.WRAP_CONTENT);
		tabButtonParams.addRule(LEFT_OF, mScrollView.getId());
		scrollParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mScrollView.addView(mTabList, tabListParams);
		addView(mScrollView, scrollParams);		
		addView(mTabButton, tabButtonParams);
	}
	
	@Override
	public void onClick(View v) {
		toggleTabs();
		final Object tag = v.getTag();
		// The toggle runs on every click. Only tab views carry a Long tag, so a tap on the button
		// just opens or closes the panel.
		if (tag != null && tag instanceof Long && mListener != null) {
			mListener.onTabClick((Long)tag);
		}
	}
	
	public void toggleTabs() {
		if (isShowing()) {
			hide();
		}else {
			show();
		}
	}
	
	/**
	 * The button's selected state is the only record of whether the panel is out.
	 */
	public boolean isShowing() {
		return mTabButton.isSelected();
	}
	
	public void show(){
		mTabButton.setSelected(true);
		mScrollView.setVisibility(VISIBLE);
		// A scroll view that was GONE has no size yet. In that case the animation waits for the
		// next pre-draw, after layout has run, and the listener removes itself so it fires only
		// once.
		if (mScrollView.getWidth() != 0 && mScrollView.getHeight() != 0) {
			translate(true);
		} else {
			getViewTreeObserver().addOnPreDrawListener(
					new ViewTreeObserver.OnPreDrawListener() {
						@Override
						public boolean onPreDraw() {
							getViewTreeObserver().removeOnPreDrawListener(this);
							translate(true);
							return true;
						}
					});
		}
		
	}
	
	/**
	 * Hiding keeps the scroll view VISIBLE and only slides it out.
	 */
	public void hide(){
		mTabButton.setSelected(false);
		translate(false);
	}
	
	/**
	 * For a view laid out at the parent's left edge, this puts the list flush with the parent's
	 * right edge when showing, or just past it when hiding. Example: a parent 1080 wide, this view
	 * 192 and the list 144 give translationX from 1032 to 888 when showing and the reverse when
	 * hiding, over 144 / 2 = 72 ms.
	 */
	private void translate(boolean in) {
		final int width = getWidth();
		final int parentWidth = ((View) getParent()).getWidth();
		final int offset = mScrollView.getWidth();
		final int from;
		final int to;
		if (in) {
			from = parentWidth + offset - width;
			to = parentWidth - width;
		} else {
			from = parentWidth - width;
			to = parentWidth + offset - width;
		}
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this,
				"translationX", from, to);
		objectAnimator.setDuration(Math.abs(to - from) / 2);
		objectAnimator.start();
	}
	
	/**
	 * Receives the page id of the tapped tab, after the panel has been toggled.
	 */
	public interface OnTabClickListener {
		void onTabClick(long pageId);
	}
}
