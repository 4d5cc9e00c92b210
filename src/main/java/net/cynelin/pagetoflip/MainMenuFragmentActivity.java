/*
 * Builds the main screen around a navigation menu that sits either in a slide-out drawer or inline
 * in the layout, chosen by a boolean resource read at creation. onCreate picks the layout, creates
 * the menu item handler and, in drawer mode, sizes the drawer once from the header's measured
 * dimensions. refreshMenu rebuilds every menu row from a fresh item list. It runs again on resume,
 * on back-stack changes, after default back handling and when the login preference changes. A back
 * press first closes an open drawer, then goes to the two overlay fragments, and only then reaches
 * the default handling.
 */
package net.cynelin.pagetoflip;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;
import net.cynelin.pagetoflip.menu.AbstractBrowserMenuItemHandler;
import net.cynelin.pagetoflip.menu.CustomMenuItem;
import net.cynelin.pagetoflip.menu.CustomMenuList;

public class MainMenuFragmentActivity extends FragmentActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, FragmentManager.OnBackStackChangedListener {
	/**
	 * Created only in drawer mode and null otherwise, so each use checks menuButtonActive or null
	 * first.
	 */
	private MenuDrawer mDrawer;
	/**
	 * Read once in onCreate. True means the menu lives in a drawer that the menu button and the
	 * menu key toggle; false means the menu is part of the main layout.
	 */
	protected boolean menuButtonActive;

	/**
	 * The container that refreshMenu fills with one inflated row per menu item.
	 */
	protected LinearLayout menu;
	/**
	 * Supplies the menu items, tells whether an item is selected and handles item clicks by id.
	 */
	protected AbstractBrowserMenuItemHandler menuItemHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		menuButtonActive = getResources().getBoolean(R.bool.menu_button_active);
		// The resource string must match a Position constant name exactly, or valueOf throws
		// IllegalArgumentException.
		Position position = Position.valueOf(getString(R.string.menu_position));

		if (menuButtonActive) {
			// The drawer takes over the activity's content, so the main layout is set through the
			// drawer instead of setContentView.
			mDrawer = MenuDrawer.attach(this, position);
			mDrawer.setContentView(R.layout.main);

			ScrollView scrollView = new ScrollView(this);
			scrollView.setBackgroundResource(R.color.normal_menu_bg);

			// Inflated against the scroll view without attaching it, so it gets matching layout
			// params; it is added on the next line.
			menu = (LinearLayout) LayoutInflater.from(this)
					.inflate(R.layout.browser_menu, scrollView, false);
			scrollView.addView(menu);

			mDrawer.setMenuView(scrollView);
		} else {
			setContentView(R.layout.main);
			// Without the drawer, the menu container comes from the main layout itself.
			menu = (LinearLayout) findViewById(R.id.menu);
		}

		try {
			menuItemHandler = AbstractBrowserMenuItemHandler.createBrowserMenuItemHandler(this);
		} catch (Exception e) {
			e.printStackTrace();
			PageToFlip.onError(e);
		}

		getSupportLoaderManager();

		final View header = findViewById(R.id.header);
		final View menuButton = findViewById(R.id.menu_button);

		// With the drawer on the right, the menu button is moved to the right edge of its relative
		// layout to match.
		if (position == Position.RIGHT) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) menuButton.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			menuButton.setLayoutParams(params);
		}

		menuButton.setOnClickListener(this);

		if (menuButtonActive) {
			ViewTreeObserver vto = header.getViewTreeObserver();
			// Sizes are known only after layout, so the drawer size is set just before the first
			// draw, and the listener removes itself so it runs once.
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					ViewTreeObserver viewTreeObserver = header.getViewTreeObserver();
					viewTreeObserver.removeOnPreDrawListener(this);
					int menuSize;

					// A vertical menu opens sideways and spans the header width minus the button;
					// a horizontal one uses the heights. A 480-pixel header with a 60-pixel button
					// gives a 420-pixel drawer.
					if (menu.getOrientation() == LinearLayout.VERTICAL)
						menuSize = header.getWidth() - menuButton.getWidth();
					else
						menuSize = header.getHeight() - menuButton.getHeight();

					mDrawer.setMenuSize(menuSize);

					return true;
				}
			});
		}

		getSupportFragmentManager().addOnBackStackChangedListener(this);

		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getSupportFragmentManager().removeOnBackStackChangedListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A drawer left open is closed when the activity returns to the foreground.
		if (menuButtonActive && mDrawer.isMenuVisible())
			toggleMenu();

		refreshMenu();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Once the activity stops, the animation container is emptied and the progress background
		// is made fully transparent.
		final RelativeLayout animationContainer = (RelativeLayout) findViewById(R.id.animation_container);
		final View progressBackground = findViewById(R.id.progress_background);
		animationContainer.removeAllViews();
		progressBackground.setAlpha(0.0f);
	}

	/**
	 * Subclasses can override loadMenuContentItems to change the content while the two inline
	 * spacers, each of weight 0.5, stay in place.
	 */
	protected void loadMenuItems(CustomMenuList menuItems) {
		// the vertical menue gets a large automatic MenuItem at top and bottom, to fill all available space.
		if (!menuButtonActive) {
			final CustomMenuItem cmi = new CustomMenuItem();
			cmi.setLayoutWeight(0.5f);
			cmi.setClickable(false);
			menuItems.add(cmi);
		}

		loadMenuContentItems(menuItems);

		if (!menuButtonActive) {
			final CustomMenuItem cmi = new CustomMenuItem();
			cmi.setLayoutWeight(0.5f);
			cmi.setClickable(false);
			menuItems.add(cmi);
		}
	}

	/**
	 * Hook for the content between the spacers; by default the handler fills the list.
	 */
	protected void loadMenuContentItems(CustomMenuList menuItems) {
		menuItemHandler.createMenu(menuItems);
	}

	/**
	 * Removes every row, loads a fresh item list and inflates one row per item in list order, so
	 * no state from earlier rows survives.
	 */
	public void refreshMenu() {
		menu.removeAllViews();

		final CustomMenuList menuItems = new CustomMenuList();
		loadMenuItems(menuItems);

		for (int i = 0; i < menuItems.size(); i++) {
			final CustomMenuItem item = menuItems.get(i);
			final RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.menu_item, menu, false);
			final FrameLayout frame = (FrameLayout) view.findViewById(R.id.image);
			final TextView counterView = (TextView) view.findViewById(R.id.counter);
			final TextView titleView = (TextView) view.findViewById(R.id.title);
			final String title = item.getCaption();

			// Rows without a caption keep the title text from the item layout.
			if (title != null && title.length() > 0) {
				titleView.setText(title);
			}
			final int counter = item.getCounter();
			// The counter badge is shown only for counts above zero; otherwise it keeps the
			// visibility set in the layout.
			if (counter > 0) {
				counterView.setText(counter + "");
				counterView.setVisibility(View.VISIBLE);
			}

			// A negative image resource id means no icon. The frame is then made invisible, so it
			// still takes up its space.
			if (item.getImageResourceId() > -1) {
				final View imageView = getLayoutInflater().inflate(item.getImageResourceId(), frame, false);
				imageView.setContentDescription(item.getContentDescription());
				imageView.setClickable(false);
				frame.removeAllViews();
				frame.addView(imageView);
			} else {
				view.findViewById(R.id.frame).setVisibility(View.INVISIBLE);
			}

			// Inflating with the menu as parent gives LinearLayout params, so the item's weight
			// applies, and the two 0.5 spacers share the leftover space.
			final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
			params.weight = item.getLayoutWeight();
			view.findViewById(R.id.frame).setSelected(item.isActive());
			view.setContentDescription(item.getContentDescription());
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clicking the item that is already selected only toggles the drawer.
					// Otherwise the handler acts on the id and the selection mark moves to this
					// row alone.
					if (!menuItemHandler.isSelected(item)) {

						menuItemHandler.handleOnClick(item.getId());

						// Each row comes from the same item layout and so has a frame to clear.
						for (int i = 0; i < menu.getChildCount(); i++) {
							final View childView = menu.getChildAt(i);
							childView.findViewById(R.id.frame).setSelected(false);
						}

						view.findViewById(R.id.frame).setSelected(true);
					}

					// In inline mode this does nothing, because toggleMenu checks for a null
					// drawer.
					toggleMenu();
				}
			});

			menu.addView(view, params);
		}
	}

	@Override
	public void onClick(View view) {
		toggleMenu();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The hardware menu key toggles the drawer only in drawer mode; any other key, or inline
		// mode, falls through to default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && menuButtonActive) {
			toggleMenu();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	private void toggleMenu() {
		if (mDrawer != null)
			mDrawer.toggleMenu();
	}

	@Override
	public void onBackPressed() {
		if (menuButtonActive && mDrawer.isMenuVisible()) {
			toggleMenu();
		} else {
			// Each overlay fragment may consume the press, but only a BaseFragment whose
			// onBackPressed returns true stops it.
			Fragment hideAllFragment = getSupportFragmentManager().findFragmentById(R.id.hideAllOverlay);
			if (hideAllFragment == null || !(hideAllFragment instanceof BaseFragment) || !((BaseFragment) hideAllFragment).onBackPressed()) {

				Fragment overlayFragment = getSupportFragmentManager().findFragmentById(R.id.overlay);
				if (overlayFragment == null || !(overlayFragment instanceof BaseFragment) || !((BaseFragment) overlayFragment).onBackPressed()) {
					// The menu is rebuilt after default back handling because the visible screen
					// may have changed.
					super.onBackPressed();
					refreshMenu();
				}
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the login key triggers a rebuild; changes to other preferences are ignored.
		if ("net.cynelin.pagetoflip.LOGIN".equals(key)) {
			refreshMenu();
		}
	}

	@Override
	public void onBackStackChanged() {
		refreshMenu();
	}

}
