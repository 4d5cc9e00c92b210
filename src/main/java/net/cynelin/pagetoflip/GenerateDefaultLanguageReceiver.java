package net.cynelin.pagetoflip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.cynelin.pagetoflip.settings.LanguageSettings;
import net.cynelin.pagetoflip.settings.LanguagesRequest;

/**
 * Makes sure at least one stored enabled language is among those available, choosing one if not.
 */
public class GenerateDefaultLanguageReceiver extends BroadcastReceiver implements LanguagesRequest.OnLanguagesListener {
    private SharedPreferences mPrefs;
    private boolean mMultiLanguageEnabled;

    public GenerateDefaultLanguageReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mMultiLanguageEnabled = context.getResources().getBoolean(R.bool.multi_language_enabled);

        // get languages
        new Thread(new LanguagesRequest(context, this)).start();
    }

    @Override
    public void onLanguages(String[] languages) {
        String enabledLocalesString = mPrefs.getString(LanguageSettings.PREFS_KEY_ENABLED_LANGUAGES, "");

        // remove any square brackets and curly braces
        if (enabledLocalesString != null) {
            // Strips the brackets so values stored in list or set notation still split cleanly.
            enabledLocalesString = enabledLocalesString.replace("[", "").replace("]", "").replace("{", "").replace("}", "");
        }

        // split into single locales, empty array if nothing is stored
        String[] enabledLocales = enabledLocalesString == null ? new String[]{} : enabledLocalesString.split(",");
        List<String> enabledLanguageList = new ArrayList<>();
        enabledLanguageList.addAll(Arrays.asList(enabledLocales));

        // add available languages to list
        List<String> languageList = new ArrayList<>();
        languageList.addAll(Arrays.asList(languages));

        // generate default language
        if (languageList.size() > 0) {

            // check if there is at least one valid language
            boolean found = false;
            for (String language : enabledLanguageList) {
                if (languageList.contains(language)) {
                    found = true;
                }
            }

            // if there is no language, generate something out of the device locale
            if (!found) {
                // single language apps drop the previously enabled languages
                if (!mMultiLanguageEnabled) {
                    enabledLanguageList.clear();
                }

                // The device language is preferred. Otherwise the first available language is
                // used.
                String lang = Locale.getDefault().getLanguage();
                if (languageList.contains(lang)) {
                    enabledLanguageList.add(lang);
                } else {
                    enabledLanguageList.add(languageList.get(0));
                }
            }
        }

        // pack language list into comma separated string
        String newEnabledLocalesString = TextUtils.join(",", enabledLanguageList.toArray());
        // save into preferences
        mPrefs.edit().putString(LanguageSettings.PREFS_KEY_ENABLED_LANGUAGES, newEnabledLocalesString).apply();
    }
}
