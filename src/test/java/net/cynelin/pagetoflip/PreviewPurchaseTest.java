package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import net.cynelin.pagecurl.CurlFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The preview of a paid document: its last page offers the purchase, which goes back to the
 * browser and starts the purchase flow for that document, once.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class PreviewPurchaseTest {

    @Test
    public void lastPreviewPageLeadsToThePurchaseFlow() throws Exception {
        CategoryBrowser activity = PurchaseTest.openMagazines();
        LauncherTest.row(activity, "Spring Magazine").findViewById(R.id.buy_button).performClick();
        // The preview opens the viewer with the document.
        PurchaseTest.purchaseDialog().findViewById(R.id.preview).performClick();

        CurlActivity viewer = Robolectric.buildActivity(CurlActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        CurlFragment pages = (CurlFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.curl_fragment);
        // the third page ends the preview: turned to once the document has loaded
        KioskHost.await(() -> {
            if (viewer.getSupportFragmentManager().findFragmentByTag("DIALOG_PURCHASE") != null) {
                return true;
            }
            pages.setPage(2);
            return false;
        });
        DialogFragment offer = (DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("DIALOG_PURCHASE");
        assertEquals(ViewerPurchaseDialogFragment.class, offer.getClass());
        View dialog = PurchaseTest.purchaseDialog();

        // Cleared so that only this buy's billing error is found.
        Crashlytics.loggedExceptions.clear();
        dialog.findViewById(R.id.buy).performClick();
        Intent purchase = shadowOf(viewer).getNextStartedActivity();
        assertEquals(CategoryBrowser.ACTION_START_PURCHASE, purchase.getAction());
        // The purchase intent starts a new browser, which runs the flow.
        ActivityController<CategoryBrowser> browser = Robolectric.buildActivity(CategoryBrowser.class, purchase).setup();
        // the flow asks for the document's product, which the stand-in refuses as unpaid (3)
        assertEquals("Unable to buy item (response: 3)", PurchaseTest.refusedPurchase());

        Crashlytics.loggedExceptions.clear();
        // Stopping and restarting the browser must not start the flow again, so no new billing
        // error may appear.
        browser.pause().stop().restart().start().resume();
        // Services started by the restart run before the check.
        KioskHost.runStartedServices();
        assertNull(PurchaseTest.lastBillingError());
    }
}
