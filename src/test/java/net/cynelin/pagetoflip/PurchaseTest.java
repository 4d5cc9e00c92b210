/*
 * Purchase tests for the paid "Spring Magazine", plus helpers that PreviewPurchaseTest and
 * PurchasedDownloadTest also call. openMagazines starts the launcher, with optional prior purchase
 * ids, and waits for the Magazines grid. purchaseDialog waits for the latest dialog to show a
 * visible buy button and checks its price. lastBillingError scans Crashlytics.loggedExceptions for
 * the last IabException, and refusedPurchase waits for one; callers clear that list before
 * clicking buy so an older error is not read. The test checks the row, the dialog, a refused buy
 * and the update path of an older download.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import net.cynelin.billing.utils.IabException;
import net.cynelin.billing.utils.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * A paid document in the grid: its buy button and price, the purchase dialog with price and size,
 * and a buy that the unpaid billing stand-in refuses.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PurchaseTest {

    /** Starts the launcher and opens the category "Magazines". */
    static CategoryBrowser openMagazines(String... purchases) throws Exception {
        CategoryBrowser activity = LauncherTest.startLauncher(purchases);
        LauncherTest.row(activity, "Magazines").performClick();
        // Waits until the grid lists exactly these two titles, in this order.
        KioskHost.await(() -> LauncherTest.gridTitles(activity).equals("Spring Magazine;Archive;"));
        return activity;
    }

    /** The purchase dialog opened last, once it shows the price from the billing service. */
    static View purchaseDialog() throws Exception {
        // The buy button becomes visible only once the dialog is filled, so waiting on it ensures
        // the price has been set before it is read.
        KioskHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.buy) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.buy).getVisibility() == View.VISIBLE);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("2,99 €", ((TextView) dialog.findViewById(R.id.price)).getText().toString());
        // Returns the decor view so callers can look up the dialog's views by id.
        return dialog.getWindow().getDecorView();
    }

    /** Waits for the billing error that the app's error listener logs and returns its result. */
    static String refusedPurchase() throws Exception {
        KioskHost.await(() -> lastBillingError() != null);
        // The refusal is read back as the string form of the exception's result.
        return lastBillingError().getResult().toString();
    }

    /**
     * Returns the last matching entry in list order, or null when none was logged.
     */
    static IabException lastBillingError() {
        IabException last = null;
        for (Throwable logged : Crashlytics.loggedExceptions) {
            if (logged instanceof IabException) {
                last = (IabException) logged;
            }
        }
        return last;
    }

    @Test
    public void paidDocumentOffersItsPurchaseAndAnUnpaidBuyGivesNoAccess() throws Exception {
        CategoryBrowser activity = openMagazines();
        assertEquals(View.VISIBLE, LauncherTest.row(activity, "Spring Magazine").findViewById(R.id.buy_button).getVisibility());
        // The price is filled in later, so the test waits for it; contentEquals compares the
        // TextView's CharSequence directly.
        KioskHost.await(() -> "2,99 €".contentEquals(((TextView) LauncherTest.row(activity, "Spring Magazine").findViewById(R.id.price)).getText()));
        assertEquals(View.VISIBLE, LauncherTest.row(activity, "Spring Magazine").findViewById(R.id.price).getVisibility());

        LauncherTest.row(activity, "Spring Magazine").findViewById(R.id.buy_button).performClick();
        View dialog = purchaseDialog();
        // The size text starts as a placeholder and must be replaced before the dialog counts as
        // loaded.
        KioskHost.await(() -> !activity.getString(R.string.browser_download_dialog_size_placeholder)
                .contentEquals(((TextView) dialog.findViewById(R.id.size)).getText()));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.preview).getVisibility());

        Crashlytics.loggedExceptions.clear();
        dialog.findViewById(R.id.buy).performClick();
        // 3: the stand-in takes no payment
        assertEquals("Unable to buy item (response: 3)", refusedPurchase());
        // After the refusal no purchase is recorded, and the row keeps its buy button.
        assertFalse(IabHelper.hasPurchaseSync("magazine_spring"));
        assertEquals(View.VISIBLE, LauncherTest.row(activity, "Spring Magazine").findViewById(R.id.buy_button).getVisibility());

        // an older version downloaded before: its update asks for the purchase
        ContentValues values = new ContentValues();
        values.put("downloaded", true);
        values.put("version_client", 0);
        // Marks document 103 as downloaded at client version 0 through the content provider; the
        // row is then expected to show its download button again as an update.
        activity.getContentResolver().update(Uri.parse("content://net.cynelin.pagetoflip.documents/documents/103"), values, null, null);
        KioskHost.await(() -> LauncherTest.row(activity, "Spring Magazine").findViewById(R.id.download_button).getVisibility() == View.VISIBLE);
        LauncherTest.row(activity, "Spring Magazine").findViewById(R.id.download_button).performClick();
        KioskHost.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.downloader_update_to_purchase_message),
                ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        // Accepting the update dialog must open the purchase dialog, which purchaseDialog checks
        // again, price included.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        purchaseDialog();
    }
}
