/*
 * Applies a locale to a Context's resource configuration in two ways. updateConfiguration takes
 * the locale from SpUtil.INSTANCE.getLanguage and changes the given context's resources in place.
 * wrap applies a given locale and returns a ContextWrapper around a new configuration context. On
 * Android N and later both also set the locale as the process-wide default LocaleList.
 */
package app.drarorio.bleadvertiseexample.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context base) {
        super(base);
    }

    @SuppressWarnings("deprecation")
    public static void updateConfiguration(Context context) {
        Locale locale = SpUtil.INSTANCE.getLanguage(context);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        //修改locale
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the configuration also carries a one-element LocaleList holding the same
            // locale.
            configuration.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
        } else {
            configuration.setLocale(locale);
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    @SuppressWarnings("NewApi")
    public static ContextWrapper wrap(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        // Both branches build a new context from the changed configuration; only the N-and-later
        // branch replaces the default LocaleList.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            context = context.createConfigurationContext(configuration);
        } else {
            //noinspection deprecation
            configuration.setLocale(locale);
            context = context.createConfigurationContext(configuration);
        }
        return new ContextWrapper(context);
    }
}
