/*
 * Paragraphs build up in mBody, a null one giving an empty paragraph; page wraps them in a UTF-8,
 * device-width document each time it is called.
 */
package uk.co.lanbetro.core.utils;

/** Builds a small HTML document from paragraphs of (unescaped) HTML. */
public class HtmlPage {
    private final StringBuilder mBody = new StringBuilder();

    public HtmlPage addParagraph(String html) {
        mBody.append("<p>").append(html == null ? "" : html).append("</p>");
        return this;
    }

    public String page() {
        return "<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body>"
                + mBody + "</body></html>";
    }
}
