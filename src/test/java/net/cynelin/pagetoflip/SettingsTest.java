/*
 * Drives the settings modules that the browser shows in its overlay after the menu's "Settings"
 * entry. settingsRow searches the view tree depth first for a visible TextView whose text or hint
 * matches, then climbs to its enclosing TableRow, and most actions then click that row's checkbox.
 * openSettings starts the launcher, clicks the menu and waits for the rows to load. login fills
 * the user and password fields and submits. The tests cover access code login and logout,
 * subscription login and logout, analytics opt-out and the push switch, the language filter on the
 * grid and country choice. Results that come from background work are awaited through
 * KioskHost.await.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.network.LoginTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings modules, opened from the browser menu's "Settings".
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SettingsTest {

    /** The settings row holding a text or a field with that hint, or null. */
    static TableRow settingsRow(View view, String textOrHint) {
        // Matching the hint as well finds an empty input field by its placeholder; contentEquals
        // accepts any CharSequence text.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && (textOrHint.contentEquals(((TextView) view).getText())
                || textOrHint.contentEquals(String.valueOf(((TextView) view).getHint())))) {
            // Every match must sit inside a TableRow; a match outside one makes this climb fail
            // instead of returning null.
            while (!(view instanceof TableRow)) {
                view = (View) view.getParent();
            }
            return (TableRow) view;
        }
        // The loop condition skips leaf views; children are searched in order, so with duplicate
        // texts the earliest row in the tree wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TableRow row = settingsRow(((ViewGroup) view).getChildAt(i), textOrHint);
            if (row != null) {
                return row;
            }
        }
        // null means no visible match yet, which the await conditions treat as "keep waiting".
        return null;
    }

    /** Clicks the menu item with that caption. */
    static void clickMenu(CategoryBrowser activity, String caption) {
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.menu);
        // The loop doesn't stop at a match, so every item with that caption is clicked; each item
        // needs an R.id.title TextView.
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (caption.contentEquals(((TextView) menu.getChildAt(i).findViewById(R.id.title)).getText())) {
                menu.getChildAt(i).performClick();
            }
        }
    }

    /** Starts the app and opens "Settings" from the menu. */
    static CategoryBrowser openSettings() throws Exception {
        CategoryBrowser activity = LauncherTest.startLauncher();
        clickMenu(activity, "Settings");
        // The "Usage statistics" row is taken as the sign that the settings overlay has been
        // built.
        KioskHost.await(() -> settingsRow(activity.findViewById(R.id.overlay), "Usage statistics") != null);
        return activity;
    }

    private static View field(CategoryBrowser activity, String hint) {
        // Within a row found by its hint, the R.id.title view is the input field itself.
        return settingsRow(activity.findViewById(R.id.overlay), hint).findViewById(R.id.title);
    }

    private static void login(CategoryBrowser activity, String userHint, String passwordHint, String password) {
        ((TextView) field(activity, userHint)).setText("demo");
        ((TextView) field(activity, passwordHint)).setText(password);
        // Clicking the checkbox in the password's row submits the login.
        settingsRow(activity.findViewById(R.id.overlay), passwordHint).findViewById(R.id.checkbox).performClick();
    }

    @Test
    public void accessCodeLoginShowsPrivateDocumentsUntilLogout() throws Exception {
        CategoryBrowser activity = openSettings();
        login(activity, "User name", "Password", "wrong");
        // A failed access code login is reported only by a toast.
        KioskHost.await(() -> "Login failed.".equals(ShadowToast.getTextOfLatestToast()));

        login(activity, "User name", "Password", "secret");
        // Both must hold: the row now reads "Logged in as demo" and private document 102 has come
        // in after login.
        KioskHost.await(() -> settingsRow(activity.findViewById(R.id.overlay), "Logged in as demo") != null
                && Document.get(activity, 102) != null);

        // The same checkbox in the logged-in row logs out.
        settingsRow(activity.findViewById(R.id.overlay), "Logged in as demo").findViewById(R.id.checkbox).performClick();
        KioskHost.await(() -> Document.get(activity, 102) == null);
        // Logout must also remove the stored access token.
        assertNull(PreferenceManager.getDefaultSharedPreferences(activity).getString(LoginTask.PREF_KEY_ACCESS_TOKEN, null));
    }

    @Test
    public void subscriptionLoginFetchesKeysAndLogoutClearsThem() throws Exception {
        CategoryBrowser activity = openSettings();
        // the subscription document, downloaded earlier
        ContentValues downloaded = new ContentValues();
        downloaded.put("downloaded", true);
        // Marks subscription document 104 downloaded, since the assertions below expect login to
        // give it its keys.
        activity.getContentResolver().update(Uri.parse("content://net.cynelin.pagetoflip.documents/documents/104"), downloaded, null, null);

        login(activity, "Subscription account", "Subscription password", "wrong");
        // The subscription login reports failure with a different toast than the access code
        // login.
        KioskHost.await(() -> "User name or password is wrong.".equals(ShadowToast.getTextOfLatestToast()));

        login(activity, "Subscription account", "Subscription password", "secret");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        KioskHost.await(() -> settingsRow(activity.findViewById(R.id.overlay), "Logged in as demo") != null);
        // The stored login is a value in the HTTP Basic scheme and must match exactly.
        assertEquals("Basic ZGVtbzpzZWNyZXQ=", prefs.getString(LoginTask.PREF_KEY_LOGIN, null));
        // The document's access way and password change once the subscription keys have been
        // fetched.
        assertEquals(2, Document.get(activity, 104).getAccessWay());
        assertTrue(Document.get(activity, 104).getPassword() != null);

        settingsRow(activity.findViewById(R.id.overlay), "Logged in as demo").findViewById(R.id.checkbox).performClick();
        KioskHost.await(() -> Document.get(activity, 104).getPassword() == null);
        // contains, not a null check: logout must remove the key entirely.
        assertFalse(prefs.contains(LoginTask.PREF_KEY_LOGIN));
    }

    @Test
    public void trackingOffOptsOutAndPushOffDisablesPush() throws Exception {
        CategoryBrowser activity = openSettings();
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
        assertFalse(analytics.getAppOptOut());
        settingsRow(activity.findViewById(R.id.overlay), "Usage statistics").findViewById(R.id.checkbox).performClick();
        // Opt-out is applied at once on click, so no wait is needed.
        assertTrue(analytics.getAppOptOut());

        assertTrue(PageToFlip.isPushEnabled());
        settingsRow(activity.findViewById(R.id.overlay), "Push notifications").findViewById(R.id.checkbox).performClick();
        assertFalse(PageToFlip.isPushEnabled());
    }

    @Test
    public void languagesListTheSyncedOnesAndAChoiceFiltersTheGrid() throws Exception {
        CategoryBrowser activity = openSettings();
        // Language rows come from synced documents, so the test waits until "German" is listed.
        KioskHost.await(() -> settingsRow(activity.findViewById(R.id.overlay), "German") != null);
        assertTrue(settingsRow(activity.findViewById(R.id.overlay), "English").findViewById(R.id.checkbox).isSelected());

        settingsRow(activity.findViewById(R.id.overlay), "German").findViewById(R.id.checkbox).performClick();
        // Choosing German selects it and deselects English, so only one language is chosen at a
        // time.
        KioskHost.await(() -> settingsRow(activity.findViewById(R.id.overlay), "German").findViewById(R.id.checkbox).isSelected());
        assertFalse(settingsRow(activity.findViewById(R.id.overlay), "English").findViewById(R.id.checkbox).isSelected());

        clickMenu(activity, "Home");
        // After going home the grid shows only the chosen language's entries, and the Welcome
        // Guide is no longer among them.
        KioskHost.await(() -> LauncherTest.gridTitles(activity).endsWith("DE;AT;"));
        assertFalse(LauncherTest.gridTitles(activity).contains("Welcome Guide"));
    }

    @Test
    public void choosingACountryShowsItsCategories() throws Exception {
        CategoryBrowser activity = openSettings();
        settingsRow(activity.findViewById(R.id.overlay), "Content selection").performClick();
        KioskHost.await(() -> activity.findViewById(R.id.country_list) != null
                && ((ListView) activity.findViewById(R.id.country_list)).getChildCount() == 2);
        ListView countries = (ListView) activity.findViewById(R.id.country_list);
        // sorted by the shown name
        assertEquals("Germany", ((TextView) countries.getChildAt(1)).getText().toString());
        // Position 1 is Germany because the list is sorted by shown name; the click passes the
        // item's own id, as a touch would.
        countries.performItemClick(countries.getChildAt(1), 1, countries.getItemIdAtPosition(1));
        activity.findViewById(R.id.next).performClick();

        KioskHost.await(() -> "Zeitschriften;".equals(LauncherTest.gridTitles(activity)));
        // The choice is kept as a country code in the default preferences.
        assertEquals("DE", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(CountryChooserFragment.PREFS_SHOWN_DOCUMENTS_COUNTRY_CODE_KEY, null));
    }
}
