package in.ubee.private_;

import java.util.Locale;

/**
 * Writes a locale as "lang" or "lang_COUNTRY" and reads that form back.
 */
public final class LocaleUtils {

    private LocaleUtils() {
    }

    public static String localeToString(Locale locale) {
        String country = locale.getCountry();
        return country.isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + country;
    }

    /**
     * Accepts '_' or '-' between language and country, e.g. "pt_BR" or "pt-BR".
     */
    public static Locale parseLocale(String value) {
        String[] parts = value.split("[_-]", 2);
        return parts.length == 2 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
    }
}
