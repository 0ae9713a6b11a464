package unnamed;

/**
 * Loads what a page asks for: a page to show (type 1) or a resource for it (type 2 images,
 * 3 style sheets), with method 1 (get) or 2 (post, data the body).
 */
public interface PageListener {
    /**
     * The data is the post body, so it is used only with method 2.
     */
    void loadUrl(HtmlPage page, int method, String url, int type, byte[] data);
}
