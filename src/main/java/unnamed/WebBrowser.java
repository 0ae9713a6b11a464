/*
 * Browser screen that shows HtmlPage instances inside a Pane and keeps a back history. history
 * holds the pages, and historyIndex points at the one shown, or is -1 when none is. loadUrl sends
 * non-gmm top-level links to host.openExternal. For a gmm link it reuses a history page with the
 * same url, builds a page from cached bytes, or builds a placeholder page and queues a CellRecord
 * fetch. Other content types are resources that a page asks for; they are answered from cache,
 * including client icons drawn from font glyphs, or fetched. The back actions step through history
 * and close the screen at the first page.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class WebBrowser extends BaseScreen implements Persistable2, PageListener {

  private final SettingsStore host;
  private Pane pane;
  private Vector history = new Vector();
  private int historyIndex = -1;
  private Hashtable clientIcons;

  public final int handleKey(TextRange event) {
    int action = event.action;
    // Actions 8 and 5 go back. Action 6 is forwarded to the current page as a synthesized
    // TextRange(10, 10, 7, false). Every other action goes to the pane.
    if (action != 8 && action != 5) {
      if (action != 6) {
        return pane.handleKey(event);
      }

      if (currentPage() != null) {
        currentPage().handleKey(new TextRange(10, 10, 7, false));
      }
      return -2;
    }

    // With no earlier page, going back closes the screen instead.
    if (historyIndex <= 0) {
      deactivate();
      return -2;
    }

    // Steps back one page, then keeps at most one page ahead. For example, size 4 at index 2
    // becomes index 1 with size 3.
    HtmlPage page = (HtmlPage)history.elementAt(--historyIndex);
    pane.setChild(page.container);
    trimForwardHistory();
    return -2;
  }

  public final boolean tickTimer(boolean forced) {
    return updateTime(pane);
  }

  public final void paintPage(CanvasPainter painter) {
    pane.paintClipped(painter, 0, 0);
  }

  public final void onActivate() {
  }

  public final CommandSpec getLeftCommand() {
    return Focus.SHOWN;
  }

  public WebBrowser(NavigationController owner, Config config, SettingsStore host) {
    super(owner, config);
    this.host = host;
    this.pane = this.fonts.createPane(false, false);
    Preferences.register(this);
  }

  public final void onLayout() {
    // The pane is resized to the screen before any page, so it is sized even when no page is
    // shown.
    this.pane.setBounds(this.pane.posX, this.pane.posY, this.fonts.getScreenWidth(),
        this.fonts.getScreenHeight(false));
    // with no page shown (before the first load, or once closed) only the pane is sized
    if (this.currentPage() == null) {
      return;
    }
    ListContainer container = this.currentPage().container;
    container.setWidth(this.pane.getInnerWidth());
    container.setHeight(this.pane.getHeight());
    // The page is laid out at the container's content width with unbounded height.
    this.currentPage().resize(container.getContentWidth(), Integer.MAX_VALUE);
  }

  public final CommandSpec getRightCommand() {
    Item selected = this.pane.findFocused();
    // A right command is offered only outside touch mode, and only when something other than a
    // ListContainer has focus.
    if (!Platform.isTouchMode() && selected != null && !(selected instanceof ListContainer)) {
      return Focus.HIDDEN;
    }

    return null;
  }

  private HtmlPage currentPage() {
    return historyIndex >= 0 && historyIndex < this.history.size() ? (HtmlPage) this.history
        .elementAt(historyIndex) : null;
  }

  public final void onDeactivate() {
    // Keeps at most the first page. With the index at -1, currentPage is null until the next load.
    this.historyIndex = -1;
    if (this.history.size() > 1) {
      this.history.setSize(1);
    }
  }

  private void trimForwardHistory() {
    // Keeps at most one page ahead of the current one: index 0 allows a size of 2.
    if(this.history.size() > this.historyIndex + 2) {
      this.history.setSize(this.historyIndex + 2);
    }
  }

  public final void trimHistory() {
    // Moves the current page to slot 0 and drops everything else. For example, index 3 of 5 pages
    // leaves one page. With the index at -1, the whole history is cleared.
    if(this.historyIndex > 0) {
      this.history.setElementAt(this.history.elementAt(this.historyIndex), 0);
      this.historyIndex = 0;
    }

    if(this.history.size() > this.historyIndex + 1) {
      this.history.setSize(this.historyIndex + 1);
    }
  }

  public final void navigate(String url) {
    // Only the http: scheme is rewritten, so "http:a" becomes "gmm:a". The index is reset to -1,
    // so the loaded page lands in slot 0.
    if(url.startsWith("http:")) {
      url = new StringBuffer().append("gmm:").append(url.substring(5)).toString();
    }

    this.historyIndex = -1;
    this.loadUrl(null, 1, url, 1, null);
  }

  private Object findCachedContent(String url, int kind) {
    String altUrl;
    // "gmm:a" is also tried as "http:a". Pages are searched in history order, and the first
    // non-null value wins.
    if(url.startsWith("gmm:")) {
      altUrl = new StringBuffer().append("http").append(url.substring(3)).toString();
    }
    else {
      altUrl = url;
    }

    HtmlPage page;
    for(int index = 0; index < this.history.size(); ++index) {
      page = (HtmlPage)this.history.elementAt(index);
      Object value = page.requestValue(url, kind, null);
      if(value == null) {
        value = page.requestValue(altUrl, kind, null);
      }

      if(value != null) {
        return value;
      }
    }

    // A kind 2 request under the server's client-icon folder is answered with an image drawn from
    // a font glyph. The glyph code is the file name's hex digits before the first dot; for
    // example, "1f.png" gives 31. Drawn images are cached in clientIcons by character. A name that
    // is not hex, or a glyph the sheet does not accept, yields null.
    if(kind == 2) {
      String serverAddr = CellRecord.getCurrentInstance().getServerAddress();
      if(altUrl.startsWith(serverAddr)) {
        String path = altUrl.substring(serverAddr.length());
        String folder = "/file/clienticons/";
        if(path.startsWith(folder)) {
          String iconName = path.substring(folder.length());
          int dotIndex = iconName.indexOf('.');
          Image2 img = null;
          if(dotIndex != -1) {
            try {
              int code = Integer.parseInt(iconName.substring(0, dotIndex), 16);
              Character key = new Character((char)code);
              if(this.clientIcons == null) {
                this.clientIcons = new Hashtable();
              }

              img = (Image2)this.clientIcons.get(key);
              if(img == null) {
                KeyHandler handler = this.fonts.sheet;
                char glyph = key.charValue();
                if(handler.accepts(glyph)) {
                  img = Platform.getInstance().getImageFactory().createImage(handler.getAdvanceWidth(glyph),
                      handler.getLeftBearing(glyph));
                  handler.drawGlyph(glyph, img.getGraphics(), 0, 0);
                  this.clientIcons.put(key, img);
                }
              }
            }
            catch (NumberFormatException e) {
              img = null;
            }
          }

          if(img != null) {
            return img;
          }
        }
      }
    }

    return null;
  }

  public final void loadUrl(HtmlPage requester, int method, String baseUrl, int contentType,
      byte[] data) {
    if(contentType == 1) {
      if(!baseUrl.startsWith("gmm:")) {
        this.host.openExternal(baseUrl);
      }
      else {
        // The fragment is removed for matching and caching, and kept only to jump to its anchor.
        int fragmentIndex = baseUrl.indexOf('#');
        String url;
        if(fragmentIndex != -1) {
          url = baseUrl.substring(0, fragmentIndex);
        }
        else {
          url = baseUrl;
        }

        Object rawContent = null;
        HtmlPage page;
        // Method 2 (post) skips the history and cache lookup, so a new page is always built and
        // fetched.
        if(method != 2) {
          int idx = 0;
          while(idx < this.history.size()) {
            page = (HtmlPage)this.history.elementAt(idx);
            if(!page.url.equals(url)) {
              ++idx;
              continue;
            }

            // A matching page found ahead of the current one is moved into the next slot, so the
            // history stays linear. The forward history is then trimmed.
            if(idx > this.historyIndex) {
              this.history.setElementAt(page, this.historyIndex + 1);
              idx = this.historyIndex + 1;
            }

            this.historyIndex = idx;
            this.trimForwardHistory();
            this.pane.setChild(page.container);
            // With no fragment, item 2 is selected only when the page has content. With a
            // fragment, its anchor is activated instead.
            if(fragmentIndex == -1) {
              if(page.getContentLength() > 0) {
                page.container.selectItem(2);
              }

              return;
            }

            page.activateAnchor(baseUrl.substring(fragmentIndex + 1));
            return;
          }

          rawContent = this.findCachedContent(url, 1);
        }

        ListContainer container = CharUtil.createList(this.pane);
        container.frozen = true;
        HtmlPage newPage = new HtmlPage(container.getContentWidth(), this, url, container, false);
        newPage.frozen = true;
        String encoding = "UTF-8";
        try {
          byte[] messageBody;
          // Without cached bytes, a placeholder made from platform string 498 is parsed at once;
          // the queued fetch below supplies the real content.
          if(!(rawContent instanceof byte[])) {
            rawContent = null;
            StringBuffer html = new StringBuffer();
            html.append("<html><body>").append(Platform.getString(498)).append("</body></html>");
            messageBody = html.toString().getBytes(encoding);
          }
          else {
            messageBody = (byte[])rawContent;
          }

          newPage.parse(new ByteArrayInputStream(messageBody), encoding);
        }catch(IOException e) {
          // The IOException is rethrown unchecked, keeping only its text.
          throw new RuntimeException(e.toString());
        }

        container.appendChild(newPage);
        this.pane.setChild(container);
        // The new page takes the slot after the current one. It overwrites that slot and trims, or
        // is appended when the history ends at the current page.
        ++this.historyIndex;
        if(this.historyIndex < this.history.size()) {
          this.history.setElementAt(newPage, this.historyIndex);
          this.trimForwardHistory();
        }
        else {
          this.history.addElement(newPage);
        }

        container.selectItem(2);
        // A fetch is queued only when nothing was cached. A cached page jumps to its anchor
        // immediately.
        if(rawContent == null) {
          CellRecord request = new CellRecord(newPage, baseUrl, 1);
          AppState.getInstance().enqueue(request);
        }
        else {
          if(fragmentIndex != -1) {
            newPage.activateAnchor(baseUrl.substring(fragmentIndex + 1));
          }
        }
      }
    }
    else {
      // A cached resource is handed to the requesting page synchronously; otherwise a CellRecord
      // fetch is queued for that page.
      Object cached = this.findCachedContent(baseUrl, contentType);
      if(cached != null) {
        requester.setValue(baseUrl, cached);
      }
      else {
        CellRecord request = new CellRecord(requester, baseUrl, contentType);
        AppState.getInstance().enqueue(request);
      }
    }
  }
}
