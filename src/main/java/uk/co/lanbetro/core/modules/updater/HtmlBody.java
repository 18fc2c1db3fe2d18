package uk.co.lanbetro.core.modules.updater;

/**
 * A sequence of HTML elements, concatenated in the order added.
 */
public class HtmlBody {
    private final StringBuilder mHtml = new StringBuilder();

    public HtmlBody add(HtmlElement element) {
        mHtml.append(element.string());
        return this;
    }

    public String string() {
        return mHtml.toString();
    }
}
