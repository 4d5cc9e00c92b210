/*
 * Shows one checkable row per document language and stores which languages the user has enabled.
 * The constructor registers for preference changes and starts a background LanguagesRequest. Its
 * onLanguages callback loads the stored choice, builds the rows and hands them to a listener that
 * createViews may have parked earlier. Tapping a checkbox edits the in-memory list and writes it
 * back as a comma-joined preference, and that preference change then refreshes every row's
 * selected state from the list. onDestroy drops the preference registration.
 */
package net.cynelin.pagetoflip.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.clickhandlers.FragmentStarter;

public class LanguageSettings extends SettingsModule implements View.OnClickListener,
        LanguagesRequest.OnLanguagesListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String PREFS_KEY_PREFIX = "net.cynelin.pagetoflip.";

    /**
     * Holds the enabled language codes joined by commas, e.g. "de,en_GB"; getEnabledLanguages
     * reads it back.
     */
    public static final String PREFS_KEY_ENABLED_LANGUAGES = PREFS_KEY_PREFIX + "enabled_languages";
    /**
     * Set to true on every tap in onClick, marking the stored list as the user's own choice.
     */
    public static final String PREFS_KEY_LANGUAGES_USER_CHOSEN = PREFS_KEY_PREFIX + "languages_user_chosen";

    private final SharedPreferences mPrefs;

    /**
     * Null until a stored list is loaded or the user first enables a language; while it is null,
     * updateChecked leaves rows unchanged.
     */
    private ArrayList<String> mEnabledLocales;

    /**
     * Null until onLanguages runs, and left null when fewer than two languages are found.
     */
    private TableRow[] mRows;

    private OnRowsCreateListener mOnRowsCreateListener;

    /**
     * Read from a boolean resource; when false, enabling a language drops all others, so only one
     * is enabled at a time.
     */
    private boolean mMultiLanguageEnabled;

    public LanguageSettings(Context context, ViewGroup parent, FragmentStarter fs, ActivityProvider ap) {
        super(context, parent, fs, ap);

        mMultiLanguageEnabled = context.getResources().getBoolean(R.bool.multi_language_enabled);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Stays registered until onDestroy, so writes to the enabled-languages key keep redrawing
        // the rows until then.
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        // The request calls onLanguages back on this new thread once its queries finish.
        new Thread(new LanguagesRequest(mContext, this)).start();
    }

    @Override
    public synchronized void createViews(OnRowsCreateListener listener) {
        // If the language query has not finished, the listener is kept and receives the rows from
        // onLanguages instead; both hold the lock, so that the rows reach the listener either way.
        if (mRows != null) {
            listener.onRowsCreated(mRows);
        } else {
            mOnRowsCreateListener = listener;
        }
    }

    /**
     * The language string is split on "_" into language, country and variant, e.g. "de_AT" gives
     * Locale("de", "AT"); more than three parts give no row.
     */
    private TableRow initLanguageView(Context context, ViewGroup parent, String language) {
        Locale locale;
        String[] values = language.split("_");

        switch (values.length) {
            case 1:
                locale = new Locale(values[0]);
                break;
            case 2:
                locale = new Locale(values[0], values[1]);
                break;
            case 3:
                locale = new Locale(values[0], values[1], values[2]);
                break;
            default:
                return null;
        }

        int layoutResourceId = getLayoutResourceId(context, locale);

        TableRow row = (TableRow) LayoutInflater.from(context).inflate(layoutResourceId, parent, false);

        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        TextView title = (TextView) row.findViewById(R.id.title);
        ImageView checkBox = (ImageView) row.findViewById(R.id.checkbox);

        // The language string rides on the icon's tag and the icon on the checkbox's tag, so
        // onClick and updateChecked can get from a checkbox back to its language.
        icon.setTag(language);
        title.setText(locale.getDisplayName());
        checkBox.setTag(icon);

        // Marks the row selected if its language is already in mEnabledLocales, which onLanguages
        // loads before building any row.
        updateChecked(row);

        checkBox.setOnClickListener(this);

        return row;
    }

    /**
     * Each entry of the languages array resource is itself a two-item array: a locale string and a
     * layout id. A match of the full locale string returns at once, a language_country match wins
     * over a language-only one, and with neither the default language layout is used. For
     * Locale("de", "AT", "x") toString gives "de_AT_x"; an entry "de_AT" is kept in countryTempId
     * and returned after the loop even if an entry "de" also matched.
     */
    private int getLayoutResourceId(Context context, Locale locale) {
        int layoutResourceId = R.layout.settings_language_default;
        int countryTempId = -1;
        Resources res = context.getResources();
        TypedArray resourceLanguages = res.obtainTypedArray(R.array.languages);

        try {
            for (int i = 0; i < resourceLanguages.length(); i++) {
                int resourceItemId = resourceLanguages.getResourceId(i, -1);
                // Entries that are not resource references give -1 and are skipped.
                if (resourceItemId > -1) {
                    TypedArray resourceItem = res.obtainTypedArray(resourceItemId);
                    //key = component1_component2_component3
                    String resourceLocale = resourceItem.getString(0);
                    //value = layoutResourceId
                    int resourceLayoutResourceId = resourceItem.getResourceId(1, -1);

                    if (resourceLocale.equals(locale.toString())) {
                        return resourceLayoutResourceId;
                    } else if (resourceLocale.equals(locale.getLanguage() + "_" + locale.getCountry())) {
                        countryTempId = resourceLayoutResourceId;
                    } else if (resourceLocale.equals(locale.getLanguage())) {
                        layoutResourceId = resourceLayoutResourceId;
                    }
                    resourceItem.recycle();
                }
            }
            if (countryTempId != -1) {
                return countryTempId;
            }
        } finally {
            // Recycles the outer array on every exit, including the early return of a full match.
            resourceLanguages.recycle();
        }

        return layoutResourceId;
    }

    @Override
    public void onClick(View v) {
        View icon = (View) v.getTag();
        String locale = (String) icon.getTag();

        final boolean activate;

        // The checkbox's current selected state sets the direction: unselected means this tap
        // enables the language.
        if (!v.isSelected()) {
            activate = true;
        } else {
            activate = false;
        }

        if (activate) {
            // Without multi language support, turning on a language replaces the whole list, so
            // only one stays enabled; without a stored choice the list starts here.
            if (!mMultiLanguageEnabled || mEnabledLocales == null) {
                mEnabledLocales = new ArrayList<>();
            }
            mEnabledLocales.add(locale);
        } else if (mEnabledLocales.size() > 1) {
            mEnabledLocales.remove(locale);
        }

        // The checkbox is not changed directly; when the stored value changes,
        // onSharedPreferenceChanged redraws all rows from mEnabledLocales.
        mPrefs.edit()
                .putString(PREFS_KEY_ENABLED_LANGUAGES, TextUtils.join(",", mEnabledLocales.toArray()))
                .putBoolean(PREFS_KEY_LANGUAGES_USER_CHOSEN, true)
                .apply();
    }

    /**
     * Strips any square or curly brackets and splits on commas, so "[de,en_GB]" gives {"de",
     * "en_GB"}; a missing or empty value gives null.
     */
    public static String[] getEnabledLanguages(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String enabledLocalesString = prefs.getString(PREFS_KEY_ENABLED_LANGUAGES, "");
        if (enabledLocalesString == null) {
            enabledLocalesString = "";
        } else {
            enabledLocalesString = enabledLocalesString.replace("[", "").replace("]", "")
                    .replace("{", "").replace("}", "");
        }

        if (TextUtils.isEmpty(enabledLocalesString)) {
            return null;
        }

        return enabledLocalesString.split(",");
    }


    @Override
    public synchronized void onLanguages(String[] languages) {
        if (languages == null) {
            languages = new String[0];
        }

        // Loads the stored choice before the rows are built so initLanguageView can mark enabled
        // ones; without the key, mEnabledLocales keeps its current value.
        if (mPrefs.contains(PREFS_KEY_ENABLED_LANGUAGES)) {
            loadEnabled();
        }

        // Rows are built only for two or more languages; with one or none, mRows stays null and a
        // parked listener receives null, so no language choice is offered.
        mRows = languages.length > 1 ? new TableRow[languages.length] : null;

        if (mRows != null) {
            // A language string with more than three underscore parts leaves a null entry in the
            // array.
            for (int i = 0; i < languages.length && i < mRows.length; i++) {
                mRows[i] = initLanguageView(mContext, mParent, languages[i]);
            }
        }

        // Serves only a listener parked by an earlier createViews; later callers get mRows from
        // createViews directly.
        if (mOnRowsCreateListener != null) {
            mOnRowsCreateListener.onRowsCreated(mRows);
        }
    }

    /**
     * Rebuilds the list from the stored comma-joined string after stripping brackets, e.g. "de,fr"
     * gives [de, fr]; an empty stored string yields one empty entry, since split returns the whole
     * string.
     */
    private void loadEnabled() {
        String enabledLocalesString = mPrefs.getString(PREFS_KEY_ENABLED_LANGUAGES, "");

        if (enabledLocalesString != null) {
            enabledLocalesString = enabledLocalesString.replace("[", "").replace("]", "")
                    .replace("{", "").replace("}", "");
        }

        mEnabledLocales = new ArrayList<>();
        if (enabledLocalesString != null) {
            mEnabledLocales.addAll(Arrays.asList(enabledLocalesString.split(",")));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reacts only to the enabled-languages key and only once rows exist; each row reads its
        // selection from mEnabledLocales, not from the preference.
        if (PREFS_KEY_ENABLED_LANGUAGES.equals(key) && mRows != null) {
            for (TableRow row : mRows) {
                updateChecked(row);
            }
        }
    }

    private void updateChecked(TableRow row) {
        // With no list loaded yet, the row's icon and checkbox keep their inflated state.
        if (mEnabledLocales != null) {
            ImageView icon = (ImageView) row.findViewById(R.id.icon);
            ImageView checkBox = (ImageView) row.findViewById(R.id.checkbox);

            String locale = (String) icon.getTag();
            boolean selected = mEnabledLocales.contains(locale);

            icon.setSelected(selected);
            checkBox.setSelected(selected);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }
}
