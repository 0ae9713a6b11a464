/*
 * Shows help as a set of pages built from a binary entry list. In active2 mode it first shows a
 * terms page that the user must accept or decline. buildPages takes one of three paths: a terms
 * page whose HTML is queued for fetching, a placeholder index while the help data is read from the
 * file store or queued for download, or an immediate parse of data already held. Downloads come
 * back through write, which caches help data and fills the terms page, and parseHelpData turns
 * entries into pages keyed by heading text in idPageMap. handleKey turns row choices into page
 * changes, return codes, the location record toggle, or a result read once through takeResult.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class HelpScreen extends BaseScreen implements Persistable2, ResourceWriter {
   /**
    * When true the screen asks for the terms to be accepted: buildPages shows the terms page, the
    * left command becomes ACCEPT on it, and back gives result false. It is set by activate2 and
    * cleared only by accepting in handleKey.
    */
   public boolean active2;
   /**
    * True from the moment a help data download is queued until write gets its answer. It blocks a
    * second request and keeps trimHistory from dropping pageData.
    */
   private volatile boolean loading = false;
   /**
    * Raw help entries, null while not yet read. write fills it from the download and loadHelpData
    * fills it from the file store cache.
    */
   private volatile byte[] pageData;
   /**
    * Route hint row on summaryPage, removed and re-added on each showing so that hints never
    * stack.
    */
   private Item summaryItem;
   private Pane pane;
   private ListContainer activePage;
   private ListContainer homePage;
   private ListContainer termsPage;
   /**
    * Page name saved by navigate or onLayout before the pages exist. parseHelpData opens it and
    * then clears it.
    */
   private String pendingPageName;
   private boolean openedDirectly;
   /**
    * Set after a page is opened from the index; while set, showPage leaves the route hint off the
    * summary page. navigate clears it.
    */
   private boolean routeHintSuppressed;
   private ListContainer specialPage;
   private ListContainer aboutPage;
   private ListContainer featurePage;
   private ListContainer settingsPage;
   /**
    * Maps each heading's text to its page. It is null until parseHelpData runs and again after
    * onDeactivate, and navigate uses that to choose between opening a page and deferring it.
    */
   private Hashtable idPageMap;
   private final SessionCore session;
   private String privacyLabel;
   private String termsLabel;
   /**
    * True from checkTerms queuing the terms request until write receives the reply, success or
    * failure. It blocks duplicate requests and accepting.
    */
   private boolean termsFetching = false;
   private ListContainer summaryPage = null;
   private final TextRenderer titleStyle;
   private final TextRenderer linkStyle;
   private final TextRenderer textStyle;
   /**
    * Tags wrapped in commas, e.g. "A,B" becomes ",A,B,", so the parser matches a whole tag by
    * searching for ",A," and never hits a tag that merely contains it.
    */
   private String tagList;
   /**
    * Outcome of the terms: true accepted, false declined, null nothing new.
    */
   private Boolean result = null;
   private static final String backLabel;
   private static final String legalNoticesLabel;

   private static String getHelpFileName() {
      // The cache name carries the platform version, so help data saved under one version is not
      // read under another.
      return new StringBuffer().append("help12.dat_").append(Platform.getVersion()).toString();
   }

   private static int getPageWidth(ListContainer page) {
      return page.getContentWidth();
   }

   private ListContainer createPage() {
      ListContainer page = CharUtil.createList(this.pane);
      BaseMenuScreen.addPlainText(page, Platform.getString(190), this.titleStyle);
      return page;
   }

   private Item addItem(ListContainer page, String text, TextRenderer style) {
      // Rows added here are the ones whose text handleKey compares when a row is chosen; plain
      // text lines go through addPlainText instead.
      Item item = new TextWidget(4, 0, getPageWidth(page), LinkLabel.measureSampleWidth(style), 0, style, text, false, this.fonts.sheet);
      item.frozen = true;
      page.addChild(item);
      return item;
   }

   public final Boolean takeResult() {
      // Reads and clears, so each accept or decline is reported once.
      Boolean value = this.result;
      this.result = null;
      return value;
   }

   /**
    * The accept soft key: no row keeps the focus, so the terms take the key's event 6 as accept.
    */
   public final synchronized void clearFocus() {
      this.activePage.deselect();
   }

   public final boolean tickTimer(boolean visible) {
      // The argument is not used; only the pane's timing is updated.
      return this.updateTime(this.pane);
   }

   public final void paintPage(CanvasPainter painter) {
      this.pane.paintClipped(painter, 0, 0);
   }

   private void addBackItem(ListContainer page) {
      this.addItem(page, backLabel, this.textStyle);
   }

   private void showLoadFailure(ListContainer page) {
      // The last child is the placeholder footer that addFooter put at the end, so the failure
      // text takes its place.
      removeLastChild(page);
      BaseMenuScreen.addPlainText(page, Platform.getString(192), this.textStyle);
   }

   private void addFooter(ListContainer page) {
      BaseMenuScreen.addPlainText(page, Platform.getString(498), this.textStyle);
   }

   public final void activate2() {
      this.active2 = true;
   }

   public final synchronized void onDeactivate() {
      // Pages and pane are dropped but pageData is kept, so the next activation can parse at once
      // without reloading.
      this.idPageMap = null;
      this.termsPage = null;
      this.activePage = null;
      this.homePage = null;
      this.pane = null;
   }

   public final synchronized CommandSpec getRightCommand() {
      // In normal mode the index shows LOADING until pageData exists and OFFLINE when offline,
      // while other pages show OFFLINE only when hasSelection is true and the device is offline.
      // In active2 mode nothing is offered while the terms download, and CONFIRM comes before
      // OFFLINE.
      if (!this.active2) {
         if (this.activePage != this.homePage) {
            if (!this.hasSelection() && !Platform.isOnline()) {
               return Focus.OFFLINE;
            }
         } else {
            if (this.pageData == null) {
               return Focus.LOADING;
            }

            if (!Platform.isOnline()) {
               return Focus.OFFLINE;
            }
         }
      } else if (!this.termsFetching) {
         if (this.hasSelection()) {
            return Focus.CONFIRM;
         }

         if (!Platform.isOnline()) {
            return Focus.OFFLINE;
         }
      }

      return null;
   }

   public final CommandSpec getLeftCommand() {
      // ACCEPT appears only on the terms page in active2 mode. Elsewhere the key is NEXT off the
      // index and DEFAULT on it.
      if (this.active2 && this.activePage == this.termsPage) {
         return Focus.ACCEPT;
      }

      if (this.activePage != this.homePage) {
         return Focus.NEXT;
      }

      return Focus.DEFAULT;
   }

   private boolean hasSelection() {
      // Gives true when nothing is selected, when the page itself is selected, or when the
      // selected row is scrolled out of view. It gives false only for a visible row.
      Item selected = this.activePage.getSelected();
      if (selected != null && selected != this.activePage && this.activePage.isItemVisible(selected)) {
         return false;
      } else {
         return true;
      }
   }

   private boolean shouldShowUi() {
      // True when the session has a source or the location record is present. It decides whether
      // GPS-tagged entries and the location toggle row appear.
      return this.session.hasSource() ? true : !isLocationEnabled();
   }

   public static boolean isLocationEnabled() {
      // True when no "EnableMyLocation" record is stored; handleKey writes or removes the record
      // to flip this.
      return Platform.getInstance().getFileStore().readRecord("EnableMyLocation") == null;
   }

   private static void removeLastChild(ListContainer page) {
      int size = page.getChildCount();
      if (size > 0) {
         page.removeChildAt(size - 1);
      }

   }

   private static String getLocationLabel() {
      // The row label follows the current record state, so handleKey can find the row by comparing
      // against it.
      return !isLocationEnabled() ? Platform.getString(88) : Platform.getString(65);
   }

   public final synchronized void trimHistory() {
      // While a download is pending the data is kept, since write will set it anyway.
      if (!this.loading) {
         this.pageData = null;
      }

   }

   public final synchronized void onActivate() {
      // Pages are built first so that loading reflects any request buildPages just queued; the log
      // gets "i" in that case and "a" otherwise.
      this.buildPages();
      String state;
      if (!this.loading) {
         state = "a";
      } else {
         state = "i";
      }

      Logger.log((short)6, state);
   }

   /**
    * Before the pages are built, the name is saved and replayed by parseHelpData. With pages
    * built, an unknown name is ignored. openedDirectly stops back from returning to the home page.
    */
   public final synchronized void navigate(String pageName, boolean openedDirectly) {
      this.routeHintSuppressed = false;
      Logger.log((short)6, "", pageName);
      this.openedDirectly = openedDirectly;
      if (this.idPageMap != null) {
         ListContainer page = (ListContainer)this.idPageMap.get(pageName);
         if (page != null) {
            this.showPage(page);
            return;
         }
      } else {
         this.pendingPageName = pageName;
      }

   }

   public HelpScreen(NavigationController controller, String tags, SessionCore session) {
      super(controller, null);
      this.session = session;
      // A null tag list is treated as empty, giving ",," which matches no tag.
      if (tags == null) {
         tags = "";
      }

      this.tagList = new StringBuffer().append(",").append(tags).append(",").toString();
      Preferences.register(this);
      this.titleStyle = StyleFactory.createBoldStyle();
      this.linkStyle = StyleFactory.createDefaultStyle();
      this.textStyle = StyleFactory.createPlainStyle(false);
   }

   private void showPage(ListContainer page) {
      if (this.summaryPage == page) {
         if (CharUtil.hasRouteHint() && !this.routeHintSuppressed) {
            String text = Platform.getString(320);
            String address = CharUtil.getAddress();
            if (!StringUtil.isEmpty(address)) {
               // The address, when not empty, goes on a second line under the hint text.
               text = new StringBuffer().append(text).append("\n").append(address).toString();
            }

            this.summaryPage.removeChild(this.summaryItem);
            this.summaryItem = this.addItem(this.summaryPage, text, this.textStyle);
         } else {
            this.summaryPage.removeChild(this.summaryItem);
         }
      }

      this.activePage = page;
      // The pane holds one page at a time, and the new page replaces the old one.
      this.pane.setChild(this.activePage);
   }

   /**
    * Rebuilds the pages while keeping home-page focus and the active page, which is found again by
    * identity in idPageMap. openedDirectly is saved because buildPages clears it.
    */
   public final void onLayout() {
      // -1 marks that there is no index focus to restore, as on the first layout.
      int selectedIndex = -1;
      boolean openedDirectly = this.openedDirectly;
      if (this.homePage != null) {
         selectedIndex = this.homePage.indexOfChild(this.homePage.getSelected());
         if (this.idPageMap != null) {
            Enumeration keys = this.idPageMap.keys();

            while(keys.hasMoreElements()) {
               String key = (String)keys.nextElement();
               // Pages are compared by identity because the page objects are about to be rebuilt
               // and only the key carries over.
               if (this.idPageMap.get(key) == this.activePage) {
                  this.pendingPageName = key;
                  break;
               }
            }
         }
      }

      // If pageData is already held, buildPages parses and parseHelpData opens pendingPageName;
      // otherwise the name waits for the download.
      this.buildPages();
      this.openedDirectly = openedDirectly;
      // After the rebuild, an unfilled terms page starts its request again.
      this.checkTerms();
      if (selectedIndex != -1) {
         // Focus returns to the row at the saved position of the rebuilt index.
         this.homePage.scrollIntoView(this.homePage.getChild(selectedIndex));
      }

   }

   private synchronized void buildPages() {
      // Each build starts on a fresh pane, so pages from an earlier build are no longer shown.
      this.pane = this.fonts.createPane(false, false);
      this.openedDirectly = false;
      if (this.active2) {
         // The terms page starts with intro text and the footer placeholder, two children, which
         // checkTerms reads as not yet loaded.
         this.termsPage = CharUtil.createList(this.pane);
         BaseMenuScreen.addPlainText(this.termsPage, Platform.getString(438), this.linkStyle);
         this.addFooter(this.termsPage);
         this.showPage(this.termsPage);
         this.checkTerms();
      } else if (this.pageData == null) {
         // Placeholder index with only the back and footer rows. loadHelpData either parses cached
         // data at once or leaves the rest to write.
         this.homePage = this.createPage();
         this.addBackItem(this.homePage);
         this.addFooter(this.homePage);
         this.showPage(this.homePage);
         this.loadHelpData();
      } else {
         this.parseHelpData();
      }

   }

   private void checkTerms() {
      // Fewer than three children means the terms content has not arrived; the terms page built by
      // buildPages holds two, the intro and the footer.
      if (this.activePage == this.termsPage && this.termsPage.getChildCount() < 3 && !this.termsFetching) {
         this.termsFetching = true;
         AppState.getInstance().enqueue(new CellRecord("http://www.google.com/gmm/terms.html?ver=3", this));
         if (this.active2) {
            // In active2 mode the help data is loaded alongside the terms.
            this.loadHelpData();
         }
      }

   }

   private void loadHelpData() {
      if (!this.loading) {
         // The file store is tried first. A download is queued and loading set only when nothing
         // is cached, and a pending download is never queued twice.
         this.pageData = Platform.getInstance().getFileStore().load(getHelpFileName());
         if (this.pageData != null) {
            this.parseHelpData();
         } else {
            this.loading = true;
            AppState.getInstance().enqueue(new CellRecord("help12.dat", this));
         }
      }

   }

   public final void write(String name, byte[] data) {
      // The name is compared from after its first slash. With no slash, indexOf gives -1 and the
      // whole name is compared, so "help12.dat" and "x/help12.dat" both match.
      int slash = name.indexOf("/");
      if ("help12.dat".equals(name.substring(slash + 1))) {
         this.pageData = data;
         if (data != null) {
            // Only real data is cached; a failed download leaves the store unchanged.
            Platform.getInstance().getFileStore().saveBlob(this.pageData, getHelpFileName());
         }
         // The pages are rebuilt only while the screen is active and has no terms page. On
         // failure, the last row of the index is replaced with the failure text.
         if (this.active && this.termsPage == null) {
            if (data != null) {
               this.parseHelpData();
            } else {
               this.showLoadFailure(this.homePage);
            }
         }

         // Cleared whatever the outcome, so a later loadHelpData can request again.
         this.loading = false;
         Logger.log((short)6, "l", "h");
      } else if ("http://www.google.com/gmm/terms.html?ver=3".equals(name)) {
         ListContainer page = this.termsPage;
         if (this.active && page != null) {
            if (data == null) {
               this.showLoadFailure(page);
            } else {
               try {
                  // The HTML is laid out to the page width and parsed as UTF-8. Only on success is
                  // the footer removed and the content appended; a read error leaves the footer
                  // and is logged.
                  HtmlPage html = new HtmlPage(getPageWidth(page), null, "http://www.google.com/gmm/terms.html?ver=3", page, false);
                  html.parse(new ByteArrayInputStream(data), "UTF-8");
                  removeLastChild(page);
                  page.addChild(html);
               } catch (IOException e) {
                  Logger.logError("UI-Help2", e);
               }
            }
         }

         if (this.termsPage != null) {
            ListContainer terms = this.termsPage;
            // In active2 mode the two choice rows follow the content whether it loaded or failed.
            // handleKey treats string 1 as accept and string 50 as decline.
            if (this.active2) {
               this.addItem(terms, Platform.getString(50), this.textStyle);
               this.addItem(terms, Platform.getString(1), this.textStyle);
               terms.selectItem(2);
            }
         }

         // Cleared whatever the outcome, so checkTerms may ask again.
         this.termsFetching = false;
         Logger.log((short)6, "l", "t1");
      }

   }

   /**
    * Key events with action 8 or 5 act as back: they scroll to the top, and in active2 mode they
    * end with result false. Return codes 6, 7, 8 and 10 mark the special pages, and 3 means the
    * event was handled here.
    */
   public final synchronized int handleKey(TextRange event) {
      if (event.action != 8 && event.action != 5) {
         // Key event 6 accepts only when hasSelection holds; while the terms are still fetching
         // the event is swallowed and 3 is returned.
         if (this.active2 && event.fromStart == 6 && this.hasSelection()) {
            if (!this.termsFetching) {
               this.result = new Boolean(true);
               this.active2 = false;
               return 1;
            }
         } else {
            // The four special pages take every key themselves and report their own code, skipping
            // row handling.
            if (this.activePage == this.specialPage) {
               this.activePage.handleKey(event);
               return 6;
            }

            if (this.activePage == this.aboutPage) {
               this.activePage.handleKey(event);
               return 7;
            }

            if (this.activePage == this.featurePage) {
               this.activePage.handleKey(event);
               return 8;
            }

            if (this.activePage == this.settingsPage) {
               this.activePage.handleKey(event);
               return 10;
            }

            // -3 from the page means a row was chosen; other results need no action here.
            switch (this.activePage.handleKey(event)) {
               case -3:
                  // The chosen row is read as a TextWidget and its text is matched against the
                  // known labels in turn.
                  String label = ((TextWidget)this.activePage.getSelected()).getText();
                  Item content = BaseMenuScreen.getItemContent(this.activePage);
                  if (label.equals(backLabel)) {
                     return 1;
                  }

                  Logger.log((short)6, "", label);
                  if (this.active2 && label.equals(Platform.getString(1))) {
                     this.result = new Boolean(true);
                     this.active2 = false;
                     return 1;
                  }

                  // Declining keeps active2 set, unlike accepting.
                  if (this.active2 && label.equals(Platform.getString(50))) {
                     this.result = new Boolean(false);
                     return 1;
                  }

                  // On the privacy page, its own label row added after parsing returns 16; the
                  // same label on the index opens the page instead.
                  if (label.equals(this.privacyLabel) && this.activePage != this.homePage) {
                     return 16;
                  }

                  if (label.equals(getLocationLabel())) {
                     FileStore store = Platform.getInstance().getFileStore();
                     byte[] value;
                     // Flips the record: when it is absent, a one-byte record is written, and when
                     // it is present, it is removed by writing null.
                     if (isLocationEnabled()) {
                        value = new byte[1];
                        value[0] = 1;
                     } else {
                        value = null;
                     }

                     store.writeRecord("EnableMyLocation", value);
                     // Logged after writing, so the letter shows the new state, and flush then
                     // persists it.
                     Logger.log((short)50, isLocationEnabled() ? "i" : "o");
                     store.flush();
                     // the row shows the new state, so that choosing it again switches back
                     ((TextWidget)this.activePage.getSelected()).setText(getLocationLabel());
                     return 13;
                  }

                  if (label.equals(this.termsLabel)) {
                     // Without an owner the link is not opened and the key still counts as
                     // handled.
                     if (this.owner != null) {
                        this.owner.openUrl("http://www.google.com/gmm/privacy.html");
                        return 3;
                     }
                  } else if (label.equals(legalNoticesLabel)) {
                     if (this.owner != null) {
                        this.owner.openUrl("http://m.google.com/legalnotices");
                        return 3;
                     }
                  } else {
                     // The route hint row on the summary page returns 15.
                     if (this.summaryItem == content) {
                        return 15;
                     }

                     // Any other chosen label must be a heading; a label with no page throws.
                     ListContainer page = (ListContainer)this.idPageMap.get(label);
                     if (page == null) {
                        throw new RuntimeException(new StringBuffer().append("Unknown page: ").append(label).toString());
                     }

                     this.showPage(page);
                     // Opening a page from the index suppresses the route hint on the summary
                     // page's later showings.
                     this.routeHintSuppressed = true;
                     this.checkTerms();
                  }
                  break;
               default:
                  break;
            }
         }

         return 3;
      } else {
         // Back first scrolls the current page to its top.
         this.activePage.scrollIntoView(this.activePage.getChild(0));
         if (!this.active2) {
            // A page reached from the index returns to it with 3. On the index, or on a page
            // opened directly, 2 is returned.
            if (this.activePage != this.homePage && !this.openedDirectly) {
               this.showPage(this.homePage);
               return 3;
            } else {
               return 2;
            }
         } else {
            this.result = new Boolean(false);
            return 1;
         }
      }
   }

   private void parseHelpData() {
      // Nothing is built while the screen is inactive; buildPages or write will call again later.
      if (this.active) {
         // '?' and '!' entries decide whether the following entry is skipped, based on tagList
         boolean skipNext = false;
         boolean skipSection = false;
         byte[] data = this.pageData;
         ListContainer indexPage = this.createPage();
         this.idPageMap = new Hashtable();
         DataInput input = new DataInputStream(new ByteArrayInputStream(data));
         ListContainer privacyPage = null;
         ListContainer locationPage = null;
         // When shouldShowUi holds, the GPS tag is added once, so entries guarded by it are kept.
         if (this.shouldShowUi() && this.tagList.indexOf("GPS") == -1) {
            this.tagList = new StringBuffer().append(this.tagList).append(",GPS,").toString();
         }

         try {
            // The data starts with an unsigned 16-bit entry count. Each entry is a char type
            // followed by a modified UTF-8 string, both read through DataInput.
            int count = input.readUnsignedShort();
            ListContainer currentPage = indexPage;
            boolean needsSpacer = false;

            for(int index = 0; index < count; ++index) {
               char type = input.readChar();
               String text = input.readUTF();
               boolean isHeading;
               // Types H, E, L, Z, p, t and S start a new page.
               if ("HELZptS".indexOf(type) < 0) {
                  isHeading = false;
               } else {
                  isHeading = true;
               }

               if (!skipNext) {
                  if (type != '?' && type != '!') {
                     // A skipped heading hides its whole section: body entries are dropped until
                     // the next heading, which clears skipSection.
                     if (!skipSection || isHeading) {
                        skipSection = false;
                        if (isHeading) {
                           // Before the first page is made, the back row goes onto the index, so
                           // it sits above the heading rows.
                           if (currentPage == indexPage) {
                              this.addBackItem(indexPage);
                           }

                           currentPage = CharUtil.createList(this.pane);
                           // The heading text is both the key under which handleKey and navigate
                           // find the page and the label of its index row.
                           this.idPageMap.put(text, currentPage);
                           this.addItem(indexPage, text, this.textStyle);
                           if (type == 'E') {
                              privacyPage = currentPage;
                              this.privacyLabel = text;
                           } else if (type == 'L') {
                              locationPage = currentPage;
                           } else if (type == 'S') {
                              this.summaryPage = currentPage;
                           } else if (type == 'p') {
                              this.termsLabel = text;
                           } else if (type == 't' && !this.active2) {
                              this.termsPage = currentPage;
                           } else if (type == 'Z') {
                              this.specialPage = currentPage;
                           } else if (text.equals(Platform.getString(196))) {
                              this.aboutPage = currentPage;
                           } else if (text.equals(Platform.getString(341))) {
                              this.featurePage = currentPage;
                           } else if (text.equals(Platform.getString(103))) {
                              this.settingsPage = currentPage;
                           }
                        }

                        // A P entry after body text gets a blank line above it; after a heading
                        // needsSpacer is false, so none is added.
                        if (type == 'P' && needsSpacer) {
                           BaseMenuScreen.addPlainText(currentPage, " ", this.textStyle);
                        } else if (type == 'I') {
                           text = new StringBuffer().append("     ").append(text).toString();
                        }

                        // Headings appear at the top of their own page in the link style, and body
                        // text uses the plain style.
                        TextRenderer style = !isHeading ? this.textStyle : this.linkStyle;
                        BaseMenuScreen.addPlainText(currentPage, text, style);
                        needsSpacer = !isHeading;
                     }
                  } else {
                     // '?' keeps the next entry only when the tag is listed, and '!' only when it
                     // is not. E.g. with tagList ",GPS," and entry ('?', "GPS"), the search finds
                     // ",GPS,", true XOR true is false, so the next entry is kept.
                     skipNext = this.tagList.indexOf(new StringBuffer().append(',').append(text).append(',').toString()) >= 0 ^ type == '?';
                  }
               } else {
                  // The entry is skipped, and if it is a heading its section goes with it; the
                  // condition governs only this one entry.
                  skipSection |= isHeading;
                  skipNext = false;
               }
            }

            // The legal notices row comes last on the index, after all heading rows.
            this.addItem(indexPage, legalNoticesLabel, this.textStyle);
            if (privacyPage != null) {
               BaseMenuScreen.addPlainText(privacyPage, " ", this.textStyle);
               // The privacy page ends with a row carrying its own heading label, which handleKey
               // answers with 16.
               this.addItem(privacyPage, this.privacyLabel, this.textStyle);
            }

            if (locationPage != null && this.shouldShowUi()) {
               BaseMenuScreen.addPlainText(locationPage, " ", this.textStyle);
               // The location toggle row appears only when shouldShowUi holds, labelled with the
               // current state.
               this.addItem(locationPage, getLocationLabel(), this.textStyle);
            }

            // the terms page holds the placeholder footer until the terms arrive (write)
            if (this.termsPage != null && !this.active2) {
               this.addFooter(this.termsPage);
            }
         } catch (IOException e) {
            // A read error such as truncated data keeps the pages built so far, without the
            // closing rows.
            Logger.logError("UI-Help1", e);
         }

         this.homePage = indexPage;
         // A page requested before the pages were built is opened now. navigate does not clear
         // pendingPageName once they are, so it is cleared here.
         if (this.pendingPageName != null) {
            this.navigate(this.pendingPageName, this.openedDirectly);
            this.pendingPageName = null;
         } else if (!this.active2) {
            // In active2 mode with no pending page, the terms page stays shown.
            this.showPage(indexPage);
         }

      }
   }

   static {
      // Labels are read once at class load, and handleKey compares chosen row text with them by
      // equals.
      backLabel = Platform.getString(0);
      legalNoticesLabel = Platform.getString(228);
   }
}
