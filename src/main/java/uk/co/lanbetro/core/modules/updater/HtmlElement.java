package uk.co.lanbetro.core.modules.updater;

/**
 * One HTML element, rendered as {@code <tag attributes>content</tag>}. Content is inserted as
 * given, not escaped. A raw element is its content alone.
 */
public class HtmlElement {
    private final String mTag;
    private final String mContent;
    private final String mAttributes;

    public HtmlElement(String tag, String content, String attributes) {
        mTag = tag;
        mContent = content;
        mAttributes = attributes;
    }

    public static HtmlElement p(String text) {
        return new HtmlElement("p", text, "");
    }

    public static HtmlElement raw(String html) {
        return new HtmlElement(null, html, "");
    }

    public String string() {
        if (mTag == null) {
            return mContent;
        }
        String open = mAttributes.isEmpty() ? mTag : mTag + " " + mAttributes;
        return "<" + open + ">" + mContent + "</" + mTag + ">";
    }
}
