/*
 * Searches two synced documents for "the" and checks which pages report it. KioskHost.start and
 * the first sync must have filled the catalogue before the search runs.
 */
package net.cynelin.pagetoflip.content;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import net.cynelin.pagetoflip.KioskHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * A text searched across the synced documents: each page that contains it is reported.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AllDocumentsTextSearchHelperTest {

    @Test
    public void reportsThePagesOfTheSyncedDocumentsWithTheText() throws Exception {
        KioskHost.start();
        Context app = RuntimeEnvironment.getApplication();
        // The documents exist locally only once the FIRST_SYNC_DONE preference is set.
        KioskHost.await(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean(DocumentHelper.FIRST_SYNC_DONE, false));
        // A TreeSet sorts the "id/page text" entries and drops repeats, so the expected string
        // does not depend on the order or number of reports.
        Set<String> found = new TreeSet<>();
        AllDocumentsTextSearchHelper helper = new AllDocumentsTextSearchHelper(app,
                (text, document, page, searchPage) -> found.add(document.getId() + "/" + page + " " + text));

        helper.search("the", Arrays.<Item>asList(Document.get(app, 101), Document.get(app, 103)));
        // The wait ends at four entries, and the exact assertion then catches any wrong or extra
        // page found by that time.
        KioskHost.await(() -> found.size() >= 4);
        assertEquals("[101/0 the, 101/2 the, 103/0 the, 103/2 the]", found.toString());
    }
}
