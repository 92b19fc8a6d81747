/*
 * Helpers that read through the application singleton, so callers need no Context.
 */
package com.garvevo.blu.turn.utils;

import java.util.Locale;

import app.base.BaseApplication;

/**
 * Strings from the app's resources and the language of the app's locale.
 */
public class LanguageUtils {

    public enum LanguageType {
        SYS, _EN, ZH_CN, ZH_TW
    }

    public static String getString(int resId) {
        return BaseApplication.getInstance().getString(resId);
    }

    /**
     * English, Simplified or Traditional Chinese by the app's locale; any other language is SYS.
     */
    public static LanguageType getLanguageType() {
        // Only the first, preferred locale of the app's configuration is checked.
        Locale locale = BaseApplication.getInstance().getResources().getConfiguration().getLocales().get(0);
        if ("en".equals(locale.getLanguage())) {
            return LanguageType._EN;
        }
        if ("zh".equals(locale.getLanguage())) {
            // zh-Hant, zh-TW and zh-HK give ZH_TW; zh-CN, zh-Hans or plain zh give ZH_CN.
            boolean traditional = "Hant".equals(locale.getScript()) || "TW".equals(locale.getCountry()) || "HK".equals(locale.getCountry());
            return traditional ? LanguageType.ZH_TW : LanguageType.ZH_CN;
        }
        return LanguageType.SYS;
    }
}
