/*
 * Marks a half-open range of text with a type; the span covers end - start characters.
 */
package unnamed;

/**
 * A kind of span over text[start..end).
 */
public class StringAttribute {

    // Ordinal 0: spoken verbatim, 1: a locale (LocaleStringAttribute)
    public enum Type { VERBATIM, LOCALE }

    /**
     * For example, start 2 and end 5 cover characters 2, 3 and 4, and start equal to end marks an
     * empty span.
     */
    public final int start;
    public final int end;
    public final Type type;

    public StringAttribute(int start, int end, Type type) {
        this.start = start;
        this.end = end;
        this.type = type;
    }
}
