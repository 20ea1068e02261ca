/*
 * Applies the UI language saved in preferences. getSavedLanguage reads ui_language and accepts
 * only codes in SUPPORTED_LANGUAGE_CODES. wrapContext makes that language the process default and
 * returns a context whose configuration uses it for resources and layout direction.
 */
package app.tordavio.ui;

import android.content.Context;
import android.content.res.Configuration;

import java.util.List;
import java.util.Locale;
import kotlin.jvm.internal.Intrinsics;

public abstract class LocaleHelper {
    public static final kotlin.Lazy<String> deviceCountry = kotlin.LazyKt.lazy(DeviceInfoSource.COUNTRY);
    /**
     * LANGUAGE_NAMES has the same length and order as this list, so the two must be edited
     * together.
     */
    public static final List SUPPORTED_LANGUAGE_CODES = java.util.Arrays.asList(new String[]{"en", "tr", "ar", "es", "fr", "de", "ru", "pt", "zh-Hans", "hi"});
    public static final List LANGUAGE_NAMES = java.util.Arrays.asList(new String[]{"English", "Türkçe", "العربية", "Español", "Français", "Deutsch", "Русский", "Português", "简体中文", "हिन्दी"});

    public static Context wrapContext(Context base) {
        Intrinsics.checkNotNullParameter(base, "base");
        // Evaluates deviceCountry here, before Locale.setDefault runs below; the value itself is
        // not used in this method.
        Object value = deviceCountry.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "getValue(...)");
        String lang = getSavedLanguage(base);
        Locale forLanguageTag = Locale.forLanguageTag(lang);
        Locale.setDefault(forLanguageTag);
        Configuration updatedConfig = new Configuration(base.getResources().getConfiguration());
        updatedConfig.setLocale(forLanguageTag);
        // Layout direction follows the locale, so ar gives right-to-left layout.
        updatedConfig.setLayoutDirection(forLanguageTag);
        Context createConfigurationContext = base.createConfigurationContext(updatedConfig);
        Intrinsics.checkNotNullExpressionValue(createConfigurationContext, "createConfigurationContext(...)");
        return createConfigurationContext;
    }

    public static String getSavedLanguage(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String string = ChannelStore.getPrefs(context).getString("ui_language", "en");
        if (string == null) {
            string = "en";
        }
        // A stored code that is not supported, such as "it", falls back to en.
        if (SUPPORTED_LANGUAGE_CODES.contains(string)) {
            return string;
        }
        return "en";
    }
}
