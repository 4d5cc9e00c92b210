/*
 * Sets up app-wide state when the process starts. It applies a locale forced through preferences,
 * configures crash reporting and Analytics, registers the decrypt and push handlers, initializes
 * PageToFlip, may create an import category, and finally builds the Dagger graph that screens use
 * through inject(). The forced locale lives in default SharedPreferences under two keys:
 * updateLanguage writes or clears them, and onConfigurationChanged applies them again so a system
 * configuration change does not replace the chosen locale. The Analytics opt-out is recomputed
 * whenever the tracking preference changes. Subclasses can swap any of the four injected modules
 * by overriding their factory methods.
 */
package net.cynelin.pagetoflip;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import dagger.ObjectGraph;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.cynelin.billing.utils.IabHelper;
import net.cynelin.pagetoflip.content.Category;
import net.cynelin.pagetoflip.crypt.CryptUtils;
import net.cynelin.pagetoflip.crypt.PageToFlipDecryptHandler;
import net.cynelin.pagetoflip.dagger.BookmarkClickModule;
import net.cynelin.pagetoflip.dagger.BookmarkClickModuleInterface;
import net.cynelin.pagetoflip.dagger.BrowserComponentProviderModule;
import net.cynelin.pagetoflip.dagger.BrowserComponentProviderModuleInterface;
import net.cynelin.pagetoflip.dagger.ClickInterceptorModuleInterface;
import net.cynelin.pagetoflip.dagger.ClickInterceptorModule;
import net.cynelin.pagetoflip.dagger.ShopHandlerModule;
import net.cynelin.pagetoflip.dagger.ShopHandlerModuleInterface;
import net.cynelin.pagetoflip.push.PushImplementation;
import net.cynelin.pagetoflip.push.PushWrapper;
import net.cynelin.pagetoflip.settings.TrackingSettings;

public class Application extends android.app.Application implements SharedPreferences.OnSharedPreferenceChangeListener, PageToFlip.ErrorListener, IabHelper.OnErrorListener {
    public static final String FORCE_LOCALE_COUNTRY = "force_locale_country";
    public static final String FORCE_LOCALE_LANG = "force_locale_lang";

    private static final String IMPORT_CATEGORY_COVER_URI = "file:///android_asset/default_category_cover.png";
    public static final int STYLE_IMPORT = -1000;

	@Override
	public void onCreate() {
        // Posts a load of AsyncTask to the main looper so that class is first initialized on the
        // UI thread; a failure is reported, not thrown.
        loadAsyncTaskClassOnUiThread();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String langString = prefs.getString(FORCE_LOCALE_LANG, "");
        String countryString = prefs.getString(FORCE_LOCALE_COUNTRY, "");

        // With nothing stored, new Locale("", "") has an empty language, so updateLanguage falls
        // back to the system locale and clears both keys.
        Application.updateLanguage(this, new Locale(langString, countryString));

		super.onCreate();
        // Crashlytics and both error listeners are set only when this flag is on; otherwise
        // PageToFlip and IabHelper errors never reach onError.
        if(getResources().getBoolean(R.bool.crash_reporting)) {
            Fabric.with(this, new Crashlytics());
            PageToFlip.setErrorListener(this);
            IabHelper.setErrorListener(this, this);
        }
        String trackingId = getString(R.string.ga_trackingId);

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // Opts out unless tracking is enabled (default true) and a real tracking id is configured;
        // an empty ga_trackingId means opt-out even when tracking is enabled.
        analytics.setAppOptOut(!(prefs.getBoolean(TrackingSettings.TRACKING_ENABLED, true) && !TextUtils.isEmpty(trackingId)));
        analytics.setLocalDispatchPeriod(60);

        // Falls back to the test id so that a tracker is still created and getTracker returns
        // non-null after onCreate, even while opted out.
        if(TextUtils.isEmpty(trackingId)) {
            trackingId = getString(R.string.ga_test_trackingId);
        }

        mTracker = analytics.newTracker(trackingId);
        mTracker.setAnonymizeIp(getResources().getBoolean(R.bool.ga_anonymizeIp));
        mTracker.setAppName(getString(R.string.app_name));
        mTracker.setSessionTimeout(getResources().getInteger(R.integer.ga_sessionTimeout));

        // Registered after the initial values are read; onSharedPreferenceChanged then handles
        // later changes.
        prefs.registerOnSharedPreferenceChangeListener(this);

        CryptUtils.setDecryptHandler(new PageToFlipDecryptHandler());

        PageToFlip.init(this);

        PushWrapper.setPushHandler(new PushImplementation(this));

        if(getResources().getBoolean(R.bool.import_category_enabled)) {
            // Created only when the resource flag enables it, using the bundled asset cover and
            // the style value STYLE_IMPORT (-1000).
            Category.create(getApplicationContext(), -1L, getResources().getString(R.string.browser_import_category), "", "", IMPORT_CATEGORY_COVER_URI,
                    -1, 0, STYLE_IMPORT);
        }

        // The graph is built last, so inject() must not be called before onCreate has finished,
        // because graph is still null until then.
        graph = ObjectGraph.create(getModules().toArray());
	}

    public static void updateLanguage(Context context, Locale locale) {
        Configuration config = new Configuration();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();

        // A locale counts as forced when its language is non-empty; its country is stored with it
        // even when the country is empty.
        if(locale != null && !TextUtils.isEmpty(locale.getLanguage()) && !TextUtils.isEmpty(locale.getLanguage())) {
            config.locale = locale;
            edit.putString(FORCE_LOCALE_LANG, locale.getLanguage());
            edit.putString(FORCE_LOCALE_COUNTRY, locale.getCountry());
        }
        else {
            // Otherwise the system locale is used and the forced keys are removed, so the next
            // start also falls back to the system locale.
            config.locale = Resources.getSystem().getConfiguration().locale;
            edit.remove(FORCE_LOCALE_LANG);
            edit.remove(FORCE_LOCALE_COUNTRY);
        }
        edit.apply();
        // Pushes the chosen locale into this context's resources right away, while the preference
        // write above finishes in the background.
        context.getResources().updateConfiguration(config, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext().getApplicationContext());
        String langString = prefs.getString(FORCE_LOCALE_LANG, "");
        String countryString = prefs.getString(FORCE_LOCALE_COUNTRY, "");
        super.onConfigurationChanged(newConfig);
        // Reapplies the stored locale after super has handled the new configuration, which may
        // carry the system locale.
        updateLanguage(this, new Locale(langString, countryString));
    }

    private void loadAsyncTaskClassOnUiThread() {
        Looper looper = Looper.getMainLooper();
        Handler handler = new Handler(looper);
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Class.forName also runs the class's static initialization, here on the main
                    // thread.
                    Class.forName("android.os.AsyncTask");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    PageToFlip.onError(e);
                }
            }
        });
    }

    private Tracker mTracker;
	
	/**
	 * Null until onCreate has created the tracker.
	 */
	public Tracker getTracker() {
		return mTracker;
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only TRACKING_ENABLED is handled here. Its default is true, and without a tracking id
        // it stays out, as in onCreate.
        if(TrackingSettings.TRACKING_ENABLED.equals(key)) {
            GoogleAnalytics.getInstance(this).setAppOptOut(!(sharedPreferences.getBoolean(key, true)
                    && !TextUtils.isEmpty(getString(R.string.ga_trackingId))));
        }
    }

    /**
     * An object graph to inject dependencies.
     */
    private ObjectGraph graph;

    /**
     * Inject to the given object.
     *
     * @param object The object to inject.
     */
    public void inject(Object object) {
        // Throws if called before onCreate has built the graph.
        graph.inject(object);
    }


    /**
     * A list of modules to use for the application {@link dagger.ObjectGraph}.
     */
    private List<?> getModules() {
        // All four modules go into one graph; each factory below can be overridden to replace a
        // single module.
        return Arrays.asList(
                getShopHandlerModule(),
                getBrowserComponentProviderModule(),
                getClickInterceptorModule(),
                getBookmarkClickModule()
        );
    }

    /**
    * return dagger module for shopHandler
    *
    * override this method to use different ShopHandler then ShopHandler.class
    *
    * @return ShopHandlerModuleInterface
    */
    protected ShopHandlerModuleInterface getShopHandlerModule() {
        return new ShopHandlerModule();
    }

    /**
     * return dagger module for browserComponentProvider
     *
     * override this method to use different BrowserComponentProvider then BrowserComponentProvider.class
     *
     * @return BrowserComponentProviderModuleInterface
     */
    protected BrowserComponentProviderModuleInterface getBrowserComponentProviderModule() {
        return new BrowserComponentProviderModule();
    }

    /**
     * return dagger module for clickInterceptor
     *
     * override this method to use different ClickInterceptor then ClickInterceptorModule.class
     *
     * @return ClickInterceptorModuleInterface
     */
    protected ClickInterceptorModuleInterface getClickInterceptorModule() {
        return new ClickInterceptorModule();
    }

    /**
     * return dagger module for bookmarkClick
     *
     * override this method to use different bookmarkClickListener then BookmarkClickModule.class
     *
     * @return BookmarkClickModuleInterface
     */
    protected BookmarkClickModuleInterface getBookmarkClickModule() {
        return new BookmarkClickModule();
    }

    @Override
    public void onError(Throwable throwable) {
        // Reached only when crash reporting is enabled, because only then is this object
        // registered as an error listener.
        Crashlytics.logException(throwable);
    }
}
