/*
 * Maps a language choice index to a Locale, applies it to the app's resources and stores the index
 * in preferences. getLanguage turns the stored index back into a display name. Indices in
 * setLanguage's switch line up with the entries of languageNames, so the two must be changed
 * together.
 */
package com.dralavia.videodownloaderforinstagram.download;

import android.content.Context;
import android.content.res.Configuration;

import com.dralavia.videodownloaderforinstagram.R;

import java.util.Locale;

public class LanguageUtil {

    /**
     * The position in this array is the index stored in preferences: 0 is English, 1 Traditional
     * Chinese, 2 Simplified Chinese, and so on up to 22 Ukrainian.
     */
    public static String[] languageNames = new String[]{"English", "繁体中文", "简体中文", "português", "日本語", "Indonesia", "Melayu", "Pilipino", "हिंदी", "ไทย", "العربية", "dansk", "Deutsch", "Español", "Français", "Italiano", "한국어", "Nederlands", "polski", "Русский", "Slovenský", "Türkçe",
            "Український"};

    public static Locale setLanguage(Context context, int index) {
        Locale locale;
        switch (index) {
            case 1:
                locale = Locale.TAIWAN;
                break;
            case 2:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 3:
                locale = new Locale("pt");
                break;
            case 4:
                locale = new Locale("ja");
                break;
            case 5:
                locale = new Locale("in", "ID");
                break;
            case 6:
                locale = new Locale("ms");
                break;
            case 7:
                locale = new Locale("tl", "PH");
                break;
            case 8:
                locale = new Locale("hi");
                break;
            case 9:
                locale = new Locale("th");
                break;
            case 10:
                locale = new Locale("ar");
                break;
            case 11:
                locale = new Locale("da");
                break;
            case 12:
                locale = Locale.GERMANY;
                break;
            case 13:
                locale = new Locale("es", "MX");
                break;
            case 14:
                locale = Locale.FRENCH;
                break;
            case 15:
                locale = Locale.ITALY;
                break;
            case 16:
                locale = Locale.KOREA;
                break;
            case 17:
                locale = new Locale("nl");
                break;
            case 18:
                locale = new Locale("pl");
                break;
            case 19:
                locale = new Locale("ru");
                break;
            case 20:
                locale = new Locale("sk");
                break;
            case 21:
                locale = new Locale("tr");
                break;
            case 22:
                locale = new Locale("uk");
                break;
            case 0:
                locale = Locale.ENGLISH;
                break;
            default:
                // Any index outside 0..22 falls back to the device default locale, but the index
                // itself is still saved below.
                locale = Locale.getDefault();
                break;
        }

        try {
            // The shared Configuration object is changed in place, and the index is saved before
            // updateConfiguration. An exception from getResources leaves the preference untouched,
            // while one from updateConfiguration leaves it already saved.
            Configuration config = context.getResources().getConfiguration();
            config.locale = locale;
            LanguagePreferences.setLanguageIndex(context, "langage_index", index);
            context.getResources().updateConfiguration(config, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The chosen locale is returned even if applying it failed.
        return locale;
    }




    public static String getLanguage(Context context) {
        String language = "";
        // -1 means no choice has been saved; the index is read under the same "langage_index" key
        // that setLanguage writes.
        int index =  LanguagePreferences.getLanguageIndex(context, "langage_index", -1);
        if (index != -1) {
            language = languageNames[index];
        } else {
            // With no saved choice, the name comes from the default_text string resource.
            language = context.getResources().getString(R.string.default_text);
        }
        return language;
    }


}
