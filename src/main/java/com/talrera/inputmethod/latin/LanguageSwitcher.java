/*
 * Gives the keyboards their input locale, which is read from the service's current resource
 * configuration on every call rather than stored.
 */
package com.talrera.inputmethod.latin;

import java.util.Locale;

public class LanguageSwitcher {
    private final LatinIME mIme;

    public LanguageSwitcher(LatinIME ime) {
        this.mIme = ime;
    }

    /**
     * The keyboards are built in the locale of the service's configuration.
     */
    public Locale getInputLocale() {
        return this.mIme.getResources().getConfiguration().locale;
    }
}
