/*
 * A StringAttribute whose type is always LOCALE, carrying the language tag beside its start and
 * end.
 */
package unnamed;

/**
 * A range of text in the locale with the given language tag.
 */
public final class LocaleStringAttribute extends StringAttribute {

    public final String locale;

    public LocaleStringAttribute(int start, int end, String locale) {
        super(start, end, Type.LOCALE);
        this.locale = locale;
    }
}
