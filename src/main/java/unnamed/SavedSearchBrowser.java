/*
 * Shows pages of search results as a scrollable list, keeps the pages already visited, and stores
 * one search across runs. showResult makes a page the menu, addPage files it in the history vector
 * at its page number, and setMenu places the cursor, either from the state saved before a page
 * move or from the result count. handleKey moves the selection between results that have a service
 * id. At either end of a page it arms selectMode, so the next prev or next press shows the
 * neighbouring page from history or requests it from the display through subPage.
 * resetPrimaryState rebuilds the row widgets from the current page, and getItemText gives each row
 * the label that later lookups compare against. saveSavedSearch and loadSavedSearch write and read
 * a mode-2 page together with a separate edge-node record in the platform file store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class SavedSearchBrowser extends BaseList implements Persistable2 {
   private static final String hotkeyLabel;
   /**
    * Tables filled in the static block; resetPrimaryState passes all five of them to each taxi row
    * widget through setGradient.
    */
   private static final int[][] gradientRows;
   private static final int[] gradientCols;
   private static final int[][] gradientLeft;
   private static final int[][] gradientRight;
   private static final int[] gradientSteps;
   // Texts of the list page, read from the string table; the count and page texts are the ones
   // getLabel also uses.
   private static final String SINGLE_COUNT_TEXT = Platform.getString(247);
   private static final String MULTI_COUNT_TEXT = Platform.getString(246);
   private static final String PAGE_COUNT_TEXT = Platform.getString(299);
   private static final String PAGE_FORMAT = Platform.getString(330);
   private static final String NOTE_FORMAT = Platform.getString(331);
   private static final String HEADER_TEXT = Platform.getString(300);
   private static final String MARK_HINT = Platform.getString(298);
   private static final String TRANSIT_LABEL = Platform.getString(305);
   private static final String EXTRA_LABEL = Platform.getString(321);
   private static final String WEB_CAPTION = Platform.getString(339);
   /**
    * Pages of this search, each stored at the index of its page number. addPage resizes the vector
    * to fit, so unfilled page numbers hold null, and moveToPrevious requests such a page again.
    */
   private final Vector history = new Vector();
   /**
    * Index of the shown page in history; it is -1 until addPage runs and again after release.
    * hasPrevious is true only when it is above 0.
    */
   private int pageIndex = -1;
   /**
    * Cursor state that setMenu dispatches for the next page that arrives; -1 means setMenu chooses
    * by result count instead. saveCursorState sets it before each page move, and startSearch and
    * release put it back to -1.
    */
   private byte pendingState = -1;
   /**
    * Page captured by captureSelection, which onBack restores while the menu is in state 3;
    * clearPending drops it on every page move.
    */
   private CharUtil pendingPage;
   /**
    * Set by handleKey when the selection sits at the first or last result with a service id and
    * another page exists. The next prev or next press then changes page instead of the selection,
    * and any key clears it.
    */
   private boolean selectMode = false;
   /**
    * Set by openLink after it opens a row; onBack in state 2 then goes home instead of refreshing
    * the layout.
    */
   private boolean selectPending = false;
   /**
    * Labels of the last next-page and previous-page rows that resetPrimaryState built; they stay
    * null until such a row exists and are not cleared when a later page has none.
    */
   private String nextPageLabel = null;
   private String previousPageLabel = null;


   /** The more-results row opens the next page, the previous-page row the previous. */
   public final String getNextPageLabel() {
      return this.nextPageLabel;
   }

   public final boolean showNextPage() {
      return this.moveToNext();
   }

   public final String getPreviousPageLabel() {
      return this.previousPageLabel;
   }

   public final boolean showPreviousPage() {
      return this.moveToPrevious();
   }

   /**
    * Gives the hint text for the current list, or null. Outside compact mode it applies only when
    * the page does not hold exactly one result and at least one result has text. In selectMode it
    * gives the page-change prompt; otherwise it gives a navigation hint followed by a fixed line.
    * In compact mode only selectMode yields text.
    */
   public final String getLabel() {
      if(!Platform.isCompact()) {
         if(this.menu.size() != 1 && !!hasAnyText(this.menu)) {
            if(this.selectMode) {
               int matchCount = ((CharUtil)this.menu).getMatchCount();
               String format;
               // Away from the first located result the count format is used, with singular text
               // for one match. When no earlier result has a service id, the previous-page format
               // is used, filled here with the match count.
               if(!this.noEarlierMatches()) {
                  if(matchCount == 1) {
                     format = Platform.getString(247);
                  } else {
                     format = Platform.getString(246);
                  }
               } else {
                  format = Platform.getString(299);
               }

               return StringUtil.format(format, Integer.toString(matchCount));
            }

            StringBuffer buffer = new StringBuffer();
            // Picks one of three texts: at the first located result of the first page, at the last
            // located result with no next page, or two texts joined for every other position.
            if(this.noEarlierMatches() && !this.hasPrevious()) {
               buffer.append(Platform.getString(324));
            } else if(this.noLaterMatches() && !this.hasNextPage()) {
               buffer.append(Platform.getString(327));
            } else {
               buffer.append(Platform.getString(337));
               buffer.append("   ");
               buffer.append(Platform.getString(335));
            }

            if(buffer.length() > 0) {
               buffer.append("\n");
            }

            buffer.append(Platform.getString(15));
            if(buffer.length() > 0) {
               return buffer.toString();
            }
         }
      } else if(this.selectMode) {
         // Compact mode fills the previous-page format with the page size instead of the match
         // count.
         CharUtil page = (CharUtil)this.menu;
         String text;
         if(!this.noEarlierMatches()) {
            int matchCount = page.getMatchCount();
            String format;
            if(matchCount != 1) {
               format = Platform.getString(246);
            } else {
               format = Platform.getString(247);
            }

            text = StringUtil.format(format, Integer.toString(matchCount));
         } else {
            text = StringUtil.format(Platform.getString(299), Integer.toString(page.getPageSize()));
         }

         // The digit characters 4 and 6 in the text are swapped for two private-use characters
         // before it is returned.
         return text.replace('4', '\uED0F').replace('6', '\uED0C');
      }

      return null;
   }

   /**
    * Caption for the top of the list. A page label wins. Otherwise a query starting with http:
    * gets a fixed caption, a single page gets a format holding the query, and a page in a longer
    * sequence gets the range of result numbers it covers.
    */
   private String buildCaption(CharUtil page) {
      if(StringUtil.isEmpty(page.label)) {
         if(page.query.startsWith("http:")) {
            return WEB_CAPTION;
         } else if(!this.hasPrevious() && !this.hasNextPage()) {
            return StringUtil.format(Platform.getString(323), page.query);
         } else {
            // The range counts only non-taxi rows. Example: page size 10 and pageIndex 2 give
            // first 21; a page of ten rows with one taxi row gives last 20 plus 9, that is 29.
            int first = 1;
            if(this.pageIndex > 0) {
               first = 1 + page.getPageSize() * this.pageIndex;
            }

            int last = first - 1;
            for(int index = 0; index < this.menu.size(); ++index) {
               if(!((SearchResult)this.menu.getElementAt(index)).isTypeTaxi()) {
                  ++last;
               }
            }

            return StringUtil.format(Platform.getString(329), new String[]{String.valueOf(first), String.valueOf(last), page.query});
         }
      } else {
         return page.label;
      }
   }

   /**
    * Rebuilds the whole list pane from the current page. The order is caption, then the optional
    * mode, note, source and range lines, the restored-page header, one widget per result, and
    * finally the action rows for next page, previous page and the mark hint. The pane and
    * container are created anew on each call, so widgets from an earlier call are not reused.
    */
   public final void resetPrimaryState() {
      this.focus = CharUtil.getDefault().createPane(false, true);
      this.container = (ListContainer)this.focus.getChild();
      CharUtil page = (CharUtil)this.menu;
      TextRenderer captionStyle = StyleFactory.createBoldStyle();
      Item caption = new WrappedTextItem(4, 0, this.container.getContentWidth(), captionStyle, this.buildCaption(page), true);
      caption.visible = true;
      this.container.appendChild(caption);
      String modeText;
      // Only page modes 0, 1, 4 and 8 get a mode line; any other mode adds nothing.
      switch(page.mode) {
      case 0:
         modeText = Platform.getString(304);
         break;
      case 1:
         modeText = Platform.getString(302);
         break;
      case 4:
         modeText = Platform.getString(303);
         break;
      case 8:
         modeText = Platform.getString(301);
         break;
      default:
         modeText = null;
      }

      if(modeText != null) {
         this.addTextWithPaint(StyleFactory.createGrayBoldStyle(true), modeText, this.container);
      }

      String note = page.resultNote;
      if(!StringUtil.isEmpty(note)) {
         this.addTextWithPaint(this.label, StringUtil.format(NOTE_FORMAT, note), this.container);
      }

      String sourceUrl = page.getSourceUrl();
      if(!StringUtil.isEmpty(sourceUrl)) {
         this.addTextWithPaint(this.label, SearchResult.stripUrl(sourceUrl), this.container);
      }

      // The range line appears only on paged results whose total exceeds this page's size. It
      // shows pageStart plus 1 through pageStart plus the row count; for example pageStart 20, 10
      // rows and total 57 give 21, 30 and 57.
      if(page.paged && page.totalCount > page.size()) {
         this.addText(StringUtil.format(PAGE_FORMAT, new String[]{Integer.toString(page.pageStart + 1), Integer.toString(page.pageStart + this.menu.size()), Integer.toString(page.totalCount)}), this.container);
      }

      // A restored page gets this header action row; scrollToSelected counts it when it maps a
      // result index to a container child.
      if(this.hasHeader()) {
         this.addActionItemAt(HEADER_TEXT, this.container, 4).setColors(-5636096, -5636096);
      }

      // keeps the selected item's widget, else the first one created
      TextWidget focusWidget = null;
      for(int index = 0; index < this.menu.size(); ++index) {
         SearchResult result = (SearchResult)this.menu.getElementAt(index);
         TextWidget widget;
         // A transit result without text gets no row and leaves the focus choice as it was.
         if(result.isPublicTransit() && StringUtil.isEmpty(result.getText())) {
            widget = null;
         } else {
            String text = this.getItemText(index);
            SearchResult entry = (SearchResult)this.menu.getElementAt(index);
            // One style per line of the row text. The list mirrors the lines getItemText builds:
            // taxi line, main text, then the transit pair, a taxi's two extras, or the primary and
            // secondary labels, then the extra and rating lines. The two methods must therefore
            // change together.
            Vector styles = new Vector(5);
            if(entry.isTypeTaxi()) {
               styles.addElement(this.fillPaint);
            }

            styles.addElement(this.textPaint);
            if(!entry.isPublicTransit()) {
               if(entry.isTypeTaxi()) {
                  if(!StringUtil.isEmpty(entry.getExtraA())) {
                     styles.addElement(this.fillPaint);
                  }

                  if(!StringUtil.isEmpty(entry.getExtraB())) {
                     styles.addElement(this.fillPaint);
                  }
               } else {
                  if(!StringUtil.isEmpty(entry.getPrimaryLabel())) {
                     styles.addElement(this.fillPaint);
                  }

                  if(!StringUtil.isEmpty(entry.getSecondaryLabel())) {
                     styles.addElement(this.fillPaint);
                  }
               }
            } else {
               String bestLabel = entry.getBestLabel();
               if(!StringUtil.isEmpty(bestLabel) && !entry.getText().equals(bestLabel)) {
                  styles.addElement(this.fillPaint);
               }

               styles.addElement(this.label);
            }

            if(entry.hasExtra()) {
               styles.addElement(this.label);
            }

            if(entry.hasRating()) {
               styles.addElement(this.fillPaint);
            }

            TextRenderer[] lineStyles = new TextRenderer[styles.size()];
            styles.copyInto(lineStyles);
            // Taxi rows are filled and painted with the gradient tables, and are never picked as
            // the focus widget.
            if(result.isTypeTaxi()) {
               TextWidget taxiItem = this.createItem(text, this.container, 1, lineStyles, result.thumbnail);
               taxiItem.filled = true;
               taxiItem.setGradient(gradientRows, gradientCols, gradientLeft, gradientRight, gradientSteps);
               widget = null;
            } else {
               widget = this.createItem(text, this.container, 0, lineStyles, null);
            }
         }

         // Rows that produced no widget, taxi rows included, keep the earlier choice. The selected
         // row's widget replaces it, and any other widget counts only while nothing has been
         // chosen yet.
         if((this.menu.position() != index || widget == null) && (focusWidget != null || widget == null)) {
            widget = focusWidget;
         }

         focusWidget = widget;
      }

      // The separator is added only when at least one action row follows it.
      if(this.hasNextPage() || this.hasPrevious() || this.hasFocusedItem()) {
         this.addContainerSeparator();
      }

      if(this.hasNextPage()) {
         // The next-page row shows the page's match count, in the singular for 1, while the
         // previous-page row below shows the page size.
         int matchCount = ((CharUtil)this.menu).getMatchCount();
         String format;
         if(matchCount == 1) {
            format = SINGLE_COUNT_TEXT;
         } else {
            format = MULTI_COUNT_TEXT;
         }

         this.nextPageLabel = StringUtil.format(format, Integer.toString(matchCount));
         this.addActionItemAt(this.nextPageLabel, this.container, 4);
      }

      if(this.hasPrevious()) {
         CharUtil current = (CharUtil)this.menu;
         this.previousPageLabel = StringUtil.format(PAGE_COUNT_TEXT, Integer.toString(current.getPageSize()));
         this.addActionItemAt(this.previousPageLabel, this.container, 4);
      }

      if(this.hasFocusedItem()) {
         this.addActionItemAt(MARK_HINT, this.container, 4).setMask('9', true);
      }

      // Scrolls only when some result has text; syncScrollFromView then runs in either case.
      if(focusWidget != null && hasAnyText(this.menu)) {
         this.container.scrollIntoView(focusWidget);
      }

      this.container.syncScrollFromView();
   }

   /**
    * Handles a key for the list and returns true when it used the key. The menu's state byte
    * decides what a key means. '#' switches between states, action codes 7 and 8 step between
    * states, action 12 opens the focused row, and the prev and next keys move the selection or
    * change page. A false return means the key was not used here.
    */
   public boolean handleKey(TextRange key) {
      // Every key first clears the status text that showResult may have set.
      this.auxProjector.setStatus(null);
      if(key.getKeyChar() == '#') {
         // In state 3, '#' first selects the row whose text matches the focused text and centres
         // on it without navigating, then moves on with goNext.
         if(this.menu.readByte() == 3) {
            int index = 0;
            logEvent("m", "#");
            String selectedKey = this.getFocusedText();
            for(; index < this.menu.size(); ++index) {
               if(selectedKey.equals(this.getItemText(index))) {
                  this.selectIndex(index);
                  this.showCurrent(false);
                  break;
               }
            }

            this.goNext();
            this.updateButtons();
            return true;
         }

         // In states other than 2 and 3, '#' goes home and scrolls back to the selected row; in
         // state 2 it only calls goNext.
         if(this.menu.readByte() != 2) {
            logEvent("l", "#");
            this.goHome();
            this.scrollToItemRow(this.menu.position());
            return true;
         }

         logEvent("l", "#");
         this.goNext();
         return true;
      }

      // Key 9 on a focused item hands the current state byte to the display; handling continues
      // below, so the key can still act.
      if(this.hasFocusedItem() && key.getKeyChar() == '9') {
         this.display.setState(this.menu.readByte());
      }

      SearchResult current = (SearchResult)this.getFocusedItem();
      boolean handled;
      if(this.menu != null && current != null) {
         if(key.action == 8 && this.menu.readByte() == 2) {
            handled = true;
            this.goNext();
            this.updateButtons();
         } else {
            // Only result types 1, 2, 6, 10, 11, 12, 14 and 15, or a result whose type is none,
            // allow action 7 in state 1; types 0, 13 and every other type do not.
            boolean selectable;
            if(!current.isTypeNone()) {
               switch(current.resultType) {
               case 0:
                  selectable = false;
                  break;
               case 1:
               case 2:
               case 6:
               case 10:
               case 11:
               case 12:
               case 14:
               case 15:
                  selectable = true;
                  break;
               case 13:
                  selectable = false;
                  break;
               default:
                  selectable = false;
               }
            } else {
               selectable = true;
            }

            if(selectable && key.action == 7 && this.menu.readByte() == 1) {
               handled = true;
               this.goPrevious();
               // Logs the position as it stands after goPrevious has run.
               Logger.log((short)5, "0", String.valueOf(this.menu.position()));
               this.updateButtons();
            } else {
               handled = false;
            }
         }
      } else {
         handled = false;
      }

      if(!handled) {
         if(key.action == 12 && this.hasFocusedItem()) {
            this.openLink();
         } else {
            byte state = this.menu.readByte();
            char pressed = key.getKeyChar();
            boolean moveSelection = false;
            boolean moved;
            // States other than 3 move within the page. State 3 changes page directly with the
            // prev and next keys and always counts the key as used.
            if(state != 3) {
               boolean noEarlier = this.noEarlierMatches();
               boolean noLater = this.noLaterMatches();
               if(!this.selectMode) {
                  // At the first or last located result, with a page beyond and state not 0, the
                  // first press only arms selectMode and sets state 0. Example: on the last
                  // located result of a page that has more, one next press arms it and a second
                  // next press calls moveToNext.
                  if(pressed == this.prevKeyCode && noEarlier && this.hasPrevious() && state != 0 || pressed == this.nextKeyCode && noLater && this.hasNextPage() && state != 0) {
                     this.selectMode = true;
                     this.menu.writeByte((byte)0);
                  } else if(pressed == this.prevKeyCode && (!noEarlier || this.hasPrevious()) || pressed == this.nextKeyCode && (!noLater || this.hasNextPage())) {
                     moveSelection = true;
                  }
               } else {
                  // In selectMode any key clears it. Only prev or next at the matching edge
                  // changes page. Other keys call goNext, and prev or next away from the edge also
                  // move the selection.
                  this.selectMode = false;
                  if(pressed == this.prevKeyCode && noEarlier) {
                     this.moveToPrevious();
                  } else if(pressed == this.nextKeyCode && noLater) {
                     this.moveToNext();
                  } else if(pressed != this.prevKeyCode && pressed != this.nextKeyCode) {
                     this.goNext();
                  } else {
                     moveSelection = true;
                     this.goNext();
                  }
               }

               if(moveSelection) {
                  int index = this.menu.position();
                  // In state 0 with an item selected, the index is reused as it is. Otherwise the
                  // loop steps at least once and then keeps stepping past results without a
                  // service id.
                  if(state != 0 || index == -1) {
                     // steps to the next item that has a service id
                     do {
                        // Stepping stops at index 0 as well as at the end, so index 0 is taken
                        // even without a service id. Example: from 3 going back with no service id
                        // at 2 and 1, it visits 2 and 1 and stops at 0.
                        index += pressed == this.prevKeyCode ? -1 : 1;
                     } while(index > 0 && index < this.menu.size() && this.menu.getElementAt(index).getPoint() == null);
                  }

                  // Clamps to 0 after stepping back from 0 or -1, and Math.min clamps past the
                  // end. On an empty page the target is -1, so nothing is selected and the key is
                  // reported unused.
                  if(index < 0) {
                     index = 0;
                  }

                  int target = Math.min(index, this.menu.size() - 1);
                  if(target >= 0 && target < this.menu.size()) {
                     moved = true;
                     this.selectIndex(target);
                     this.showCurrent(true);
                  } else {
                     moved = false;
                  }
               } else {
                  moved = false;
               }
            } else {
               if(pressed == this.prevKeyCode && this.hasPrevious()) {
                  this.moveToPrevious();
               } else if(pressed == this.nextKeyCode && this.hasNextPage()) {
                  this.moveToNext();
               }

               moved = true;
            }

            if(!moved) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Opens the row whose getItemText equals the focused text, so the whole multi-line row label
    * must match. It selects the row, centres on it without navigating, calls goPrevious and sets
    * selectPending for onBack. The base openLink runs only when no row matches.
    */
   public final void openLink() {
      String selectedKey = this.getFocusedText();
      int index = 0;

      while(index < this.menu.size()) {
         if(!selectedKey.equals(this.getItemText(index))) {
            ++index;
            continue;
         }

         logEvent("m", String.valueOf(index));
         this.selectIndex(index);
         this.showCurrent(false);
         this.goPrevious();
         this.selectPending = true;
         return;
      }

      super.openLink();
   }

   /**
    * Makes page the current menu and, when select is set, picks an item in it. A page with one
    * result or no text selects item 0 and navigates to it. Otherwise it selects the result whose
    * text equals the query, or item 0 when none matches and the first result's geometry has type
    * 3.
    */
   public final void showResult(CharUtil page, boolean select) {
      this.replaceMenu(page);
      // the modify-search box refines the page shown
      this.display.navigationController.startProbe(page);
      if(page.showDetails) {
         // The status text is formatted from the query, the result count and the source name.
         this.auxProjector.setStatus(StringUtil.format(Platform.getString(448), new String[]{page.query, "" + page.size(), page.sourceName}));
      }

      if(select) {
         this.projector.setQueryKey(page.cacheKey, page.queryOffset);
         // This path returns before the display reset and query update that follow.
         if(page.size() == 1 || !hasAnyText(page)) {
            this.selectIndex(0);
            this.showCurrent(true);
            return;
         }

         this.display.reset();
         this.projector.setQuery(page.getQuery());
         int index = this.findItemIndex(page.getQuery());
         if(index == -1 && page.size() > 0) {
            Geometry geometry = ((SearchResult)page.getElementAt(0)).geometry;
            if(geometry != null && geometry.getType() == 3) {
               index = 0;
            }
         }

         // A taxi row is skipped so that the first real result is selected. When index is still
         // -1, no item is selected.
         if(index != -1 && ((SearchResult)page.getElementAt(index)).isTypeTaxi()) {
            ++index;
         }

         this.selectIndex(index);
      }
   }

   /**
    * Installs a model and places the cursor for it. A model that differs from the current one is
    * saved at once through saveSavedSearch. With no pendingState, a page that does not hold
    * exactly one result and has text goes home, and any other goes to goNext; otherwise the saved
    * state is dispatched. The listener is emptied first and refilled only when a model is set.
    */
   public final void setMenu(Stream newModel) {
      this.listener.setItems(null);
      boolean changed;
      if(this.menu != newModel) {
         changed = true;
      } else {
         changed = false;
      }

      this.menu = newModel;
      if(changed) {
         this.saveSavedSearch();
      }

      if(newModel != null) {
         this.display.setScreen(this);
         if(this.pendingState == -1) {
            if(newModel.size() != 1 && hasAnyText(newModel)) {
               this.goHome();
            } else {
               this.goNext();
            }
         } else {
            this.dispatchAction(this.pendingState);
         }

         this.updateButtons();
         this.refreshCurrentItem();
         this.listener.setItems(((CharUtil)newModel).getResults());
      }

   }

   /**
    * Restores a page written by saveSavedSearch. The page data and the info record must both
    * exist, and the info record supplies the page's edge node. When CellRecord reports enabled,
    * two other stored entries are cleared first. An IOException while reading is logged and
    * nothing is shown.
    */
   public final void loadSavedSearch() {
      FileStore store = Platform.getInstance().getFileStore();
      if(CellRecord.getCurrentInstance().isEnabled()) {
         store.writeRecord("SAVED_SEARCH_1", null);
         store.tryDeleteBlob("SAVED_SEARCH_1_DB");
      }

      DataInput input = Preferences.read(store, "PROTO_SAVED_SEARCH_DB");
      if(input != null) {
         byte[] info = store.readRecord("SAVED_SEARCH_INFO");
         if(info != null) {
            try {
               DataInputStream infoStream = new DataInputStream(new ByteArrayInputStream(info));
               CharUtil page = CharUtil.read(input);
               page.edgeNode = EdgeNode.readFrom(infoStream);
               page.setRestored(true);
               // A restored page with results is handed to the task queue, which shows it again,
               // rather than shown here.
               if(page.isRestoredWithResults()) {
                  this.display.enqueue(new StreamTask(this, page));
               }
            } catch (IOException e) {
               Logger.logError("UI-SL load", e);
            }

         }
      }
   }

   /**
    * Stores the current page only when it is a CharUtil in mode 2: the page goes to one blob and
    * its edge node to a separate record, the same pair loadSavedSearch needs. Any other menu, null
    * included, deletes both entries.
    */
   public void saveSavedSearch() {
      FileStore store = Platform.getInstance().getFileStore();
      CharUtil page;
      if(this.menu instanceof CharUtil) {
         page = (CharUtil)this.menu;
      } else {
         page = null;
      }

      if(page != null && page.mode == 2) {
         try {
            ByteArrayOutputStream pageBytes = new ByteArrayOutputStream();
            page.writeTo(new DataOutputStream(pageBytes));
            store.saveBlob(pageBytes.toByteArray(), "PROTO_SAVED_SEARCH_DB");
            ByteArrayOutputStream infoBytes = new ByteArrayOutputStream();
            EdgeNode.writeTo(page.edgeNode, new DataOutputStream(infoBytes));
            store.writeRecord("SAVED_SEARCH_INFO", infoBytes.toByteArray());
         } catch (IOException e) {
            // the stored search is left as it was
         } catch (OutOfMemoryError e) {
            // Running out of memory while serialising is logged instead of thrown.
            Logger.logError("UI-SL save", e);
         }
      } else {
         store.tryDeleteBlob("PROTO_SAVED_SEARCH_DB");
         store.tryDeleteBlob("SAVED_SEARCH_INFO");
      }
   }

   /**
    * Builds the newline-separated row text. The same string becomes the widget label, and
    * openLink, handleKey and scrollToItemRow find a row again by comparing against it, so any
    * change here changes those lookups. Example: a taxi result gets a fixed taxi line, its text,
    * then its two extras.
    */
   private String getItemText(int index) {
      SearchResult result = (SearchResult)this.menu.getElementAt(index);
      StringBuffer buffer = new StringBuffer();
      if(result.isTypeTaxi()) {
         buffer.append(Platform.getString(398)).append("\n");
      }

      buffer.append(result.getText());
      if(result.isPublicTransit()) {
         String bestLabel = result.getBestLabel();
         if(!StringUtil.isEmpty(bestLabel) && !result.getText().equals(bestLabel)) {
            SearchResult.appendSeparated(buffer, "\n", bestLabel);
         }

         SearchResult.appendSeparated(buffer, "\n", TRANSIT_LABEL);
      } else if(!result.isTypeTaxi()) {
         SearchResult.appendSeparated(buffer, "\n", result.getPrimaryLabel());
         SearchResult.appendSeparated(buffer, "\n", result.getSecondaryLabel());
      } else {
         SearchResult.appendSeparated(buffer, "\n", result.getExtraA());
         SearchResult.appendSeparated(buffer, "\n", result.getExtraB());
      }

      if(result.hasExtra()) {
         SearchResult.appendSeparated(buffer, "\n", EXTRA_LABEL);
      }

      if(result.hasRating()) {
         SearchResult.appendSeparated(buffer, "\n", result.getRatingText());
      }

      return buffer.toString();
   }

   /**
    * Creates one row widget as wide as the container and appends it. Compact platforms get a
    * TextWidget and others a MultiFontTextWidget; both receive the same text, line styles, kind
    * and image.
    */
   private TextWidget createItem(String text, ListContainer target, int kind, TextRenderer[] lineStyles, Image2 image) {
      KeyHandler keyHandler = CharUtil.getDefault().sheet;
      TextWidget widget;
      if(!Platform.isCompact()) {
         widget = new MultiFontTextWidget(0, 0, target.getContentWidth(), 4, 0, this.fillPaint, text, keyHandler, kind, lineStyles, image);
      } else {
         widget = new TextWidget(0, 0, target.getContentWidth(), 4, 0, this.fillPaint, text, false, keyHandler, kind, lineStyles, image);
      }

      widget.visible = true;
      target.appendChild(widget);
      return widget;
   }

   /**
    * Goes back one page, saving the cursor state first so setMenu can reuse it. A page still in
    * history is shown with its last item selected and located, unless the saved state is 3. A null
    * entry is requested as a subPage at page size times the new index; for example pageIndex 2
    * with size 10 gives index 1 and offset 10. Returns false on the first page.
    */
   public final boolean moveToPrevious() {
      if(this.hasPrevious()) {
         this.saveCursorState();
         this.clearPending();
         CharUtil currentPage = this.getPage(this.pageIndex);
         CharUtil previousPage = this.getPage(--this.pageIndex);
         if(previousPage != null) {
            this.showResult(previousPage, true);
            if(this.pendingState != 3) {
               this.selectIndex(previousPage.size() - 1);
               this.showCurrent(true);
               return true;
            }
         } else {
            CharUtil requested = currentPage.subPage(currentPage.getPageSize() * this.pageIndex);
            this.display.showPage(requested, true);
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Goes forward one page. When the current page is the last history entry, the next one is
    * requested at page size times pageIndex plus 1, and pageIndex is not changed here. Otherwise
    * the cached next page is shown and pageIndex advances. Example: pageIndex 0 with size 10
    * requests offset 10.
    */
   public final boolean moveToNext() {
      if(this.hasNextPage()) {
         this.saveCursorState();
         this.clearPending();
         if(this.pageIndex >= this.history.size() - 1) {
            CharUtil currentPage = this.getPage(this.pageIndex);
            CharUtil requested = currentPage.subPage(currentPage.getPageSize() * (this.pageIndex + 1));
            this.display.showPage(requested, true);
            return true;
         } else {
            this.showResult(this.getPage(++this.pageIndex), true);
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Keeps only the current page and puts it back at its page number, so earlier slots become null
    * and moving back requests them again.
    */
   public final void trimHistory() {
      if(this.history.size() != 0) {
         CharUtil currentPage = this.getPage(this.pageIndex);
         this.history.removeAllElements();
         this.clearPending();
         this.addPage(currentPage);
      }
   }

   /**
    * Records the current page's state for the next setMenu; state 0 is stored as 1.
    */
   private void saveCursorState() {
      byte kind = this.getPage(this.pageIndex).readByte();
      if(kind == 0) {
         kind = 1;
      }

      this.pendingState = kind;
   }

   public final void updateButtons() {
      if(this.getFocusedItem() != null) {
         byte state = this.menu.readByte();
         if(state != 0) {
            int command;
            if(state != 1) {
               command = 34;
            } else {
               command = 33;
            }

            this.isCommandEnabled((short)command);
         }
      }

   }

   /**
    * After goNext, reselects the result whose text equals the projector's focus key; when none
    * matches, the state is set to 0.
    */
   public final void updateLayout() {
      int index = this.findItemIndex(this.projector.getFocusKey());
      if(index != -1) {
         this.goNext();
         this.menu.setPosition(index);
      } else {
         this.menu.writeByte((byte)0);
      }

      this.updateButtons();
   }

   /**
    * Back in state 2 after openLink returns home to the opened row. With no captured page in state
    * 3, the layout is refreshed from the projector's focus key.
    */
   public final void onBack() {
      logEvent("b", "");
      if(this.menu.readByte() == 2 && this.selectPending) {
         this.goHome();
         this.scrollToItemRow(this.menu.position());
         return;
      }

      if(!this.hasPendingSelection()) {
         this.updateLayout();
         return;
      }

      // Restores the captured page as the only history entry. The order matters because release
      // clears the history and pendingPage is cleared only after the page has been added back.
      this.release();
      this.addPage(this.pendingPage);
      this.replaceMenu(this.pendingPage);
      this.clearPending();
      this.display.setState((byte)3);
   }

   /**
    * The left command becomes SELECT while the state is 2 or a captured page waits in state 3.
    */
   public CommandSpec getLeftCommand() {
      if(this.menu.readByte() != 2 && !this.hasPendingSelection()) {
         return super.getLeftCommand();
      }

      return Focus.SELECT;
   }

   private boolean hasPendingSelection() {
      boolean pending;
      if(this.menu.readByte() == 3 && this.pendingPage != null) {
         pending = true;
      } else {
         pending = false;
      }

      return pending;
   }

   private boolean hasPrevious() {
      boolean previous;
      if(this.pageIndex > 0) {
         previous = true;
      } else {
         previous = false;
      }

      return previous;
   }

   /**
    * True only when a menu exists and its page reports the command's flag on the selected result.
    */
   public final boolean isCommandEnabled(short command) {
      boolean enabled;
      if(this.menu != null) {
         enabled = ((CharUtil)this.menu).selectedHasFlag(command);
      } else {
         enabled = false;
      }

      return enabled;
   }

   /**
    * True when no result before the selection has a service id; with no selection the scan starts
    * at -2 and returns true at once.
    */
   private boolean noEarlierMatches() {
      int index = this.menu.position() - 1;

      while(index >= 0) {
         if(this.menu.getElementAt(index).getPoint() != null) {
            return false;
         }

         --index;
      }

      return true;
   }

   /**
    * True when no result after the selection has a service id; with no selection, position -1, the
    * scan covers the whole page.
    */
   private boolean noLaterMatches() {
      int index = this.menu.position() + 1;

      while(index < this.menu.size()) {
         if(this.menu.getElementAt(index).getPoint() != null) {
            return false;
         }

         ++index;
      }

      return true;
   }

   private static boolean hasAnyText(Stream results) {
      int index = 0;

      while(index < results.size()) {
         if(!StringUtil.isEmpty(((SearchResult)results.getElementAt(index)).getText())) {
            return true;
         }

         ++index;
      }

      return false;
   }

   // true while more results can follow the current page
   private boolean hasNextPage() {
      CharUtil page = this.getPage(this.pageIndex);
      // Without a known total, a full page means more may follow and a short page ends the list.
      // With a total, the list ends once the page reaches it. Example: pageStart 20, 10 rows and
      // total 30 give 30, so there is no next page; an unpaged page holding 10 of 10 gives true.
      if(!page.paged || page.totalCount == -1) {
         if(page.size() < page.getPageSize()) {
            return false;
         }
      } else if(page.pageStart + page.size() >= page.totalCount) {
         return false;
      }

      return true;
   }

   /**
    * Horizontal marker offset: none for type 0, half a marker width to the left for type 12, and a
    * quarter of the item width for any other type.
    */
   public final int getItemOffsetX(Describable item) {
      int offset;
      switch(item.getResultType()) {
      case 0:
         offset = 0;
         break;
      case 12:
         offset = -LayoutMetrics.getInstance().markerWidth(item.getResultType()) / 2;
         break;
      default:
         offset = this.getItemWidth(item) / 4;
         break;
      }

      return offset;
   }

   /**
    * Vertical marker offset: none for type 0, a full marker height up for type 12, and half the
    * item height for type 15 or the full height otherwise, both moved down by 1. Example: height
    * 20 gives -9 for type 15 and -19 for other types.
    */
   public final int getItemOffsetY(Describable item) {
      int offset;
      switch(item.getResultType()) {
      case 0:
         offset = 0;
         break;
      case 12:
         offset = -LayoutMetrics.getInstance().markerHeight(item.getResultType());
         break;
      case 15:
         offset = 1 - this.getItemHeight(item) / 2;
         break;
      default:
         offset = 1 - this.getItemHeight(item);
      }

      return offset;
   }

   public final Pane createEditor() {
      String text;
      if(Platform.isCompact()) {
         text = Platform.getString(464);
      } else {
         text = Platform.getString(107);
      }

      // The fullscreen text overrides whichever of the compact or normal texts was chosen.
      if(Platform.isFullscreen()) {
         text = Platform.getString(108);
      }

      return this.buildOptions(text);
   }

   public CommandSpec getRightCommand() {
      CommandSpec command;
      // Compact platforms outside tablet mode show Back when no result has text and Menu
      // otherwise.
      if(Platform.isCompact() && !Platform.isTablet()) {
         if(!hasAnyText(this.menu)) {
            command = Focus.BACK;
         } else {
            command = Focus.MENU;
         }
      } else {
         command = super.getRightCommand();
      }

      return command;
   }

   /**
    * Compact mode only. The left button is disabled just when the list is on its first page, has
    * no earlier located result and is in a state other than 0. The right button is enabled when a
    * next page or a later located result exists. Both are painted, and on tablets the middle
    * button too, always enabled.
    */
   public final void paintOverlay(CanvasPainter painter) {
      if(Platform.isCompact()) {
         ButtonWidget button = this.leftBar;
         boolean leftEnabled;
         if(!this.hasPrevious() && this.noEarlierMatches() && this.menu.readByte() != 0) {
            leftEnabled = false;
         } else {
            leftEnabled = true;
         }

         button.enabled = leftEnabled;
         button = this.rightBar;
         boolean rightEnabled;
         if(this.hasNextPage() || !this.noLaterMatches()) {
            rightEnabled = true;
         } else {
            rightEnabled = false;
         }

         button.enabled = rightEnabled;
         this.rightBar.paintClipped(painter, 0, 0);
         this.leftBar.paintClipped(painter, 0, 0);
         if(Platform.isTablet()) {
            this.midBar.enabled = true;
            this.midBar.paintClipped(painter, 0, 0);
         }

      }
   }

   /**
    * In state 3, scrolls to the container child at the selected index, plus one when the header
    * row is present.
    */
   public final void scrollToSelected() {
      if(this.menu.readByte() == 3 && this.menu.position() != -1) {
         int selected = this.menu.position();
         int headerRows = 0;
         if(this.hasHeader()) {
            headerRows = 1;
         }

         this.container.scrollIntoView(this.container.getChild(selected + headerRows));
      }

   }

   // scrolls to the row showing the given item
   private void scrollToItemRow(int index) {
      // Compares getItemText with widget labels and scrolls to the first matching BaseWidget;
      // nothing happens when none matches.
      if(index != -1) {
         String text = this.getItemText(index);

         for(int child = 0; child < this.container.getChildCount(); ++child) {
            Item item = this.container.getChild(child);
            if(item instanceof BaseWidget && ((BaseWidget)item).getLabel().equals(text)) {
               this.container.scrollIntoView(item);
               this.container.syncScrollFromView();
               return;
            }
         }

      }
   }

   /**
    * Acts only on a focused result with a service id. Navigate asks the display to show that
    * point; otherwise the display is reset and the projector centred on it.
    */
   private void showCurrent(boolean navigate) {
      SearchResult current = (SearchResult)this.getFocusedItem();
      if(current != null) {
         Bytes serviceId = current.getPoint();
         if(serviceId != null) {
            if(navigate) {
               this.display.showPoint(serviceId, false);
            } else {
               this.display.reset();
               this.projector.setCenter(serviceId);
            }

         }
      }
   }

   /**
    * Shows one result built from the given fields as a page of its own, keyed by the result's
    * service id as text. A start or count of 0 is replaced by the projector's default. Being a
    * single result, showResult selects it and navigates to it.
    */
   public final void addResult(String text, String primaryLabel, String secondaryLabel, String extra, Bytes serviceId, int start, int count) {
      if(start == 0) {
         start = this.projector.getDefaultStart();
      }

      if(count == 0) {
         count = this.projector.getDefaultCount();
      }

      SearchResult result = new SearchResult(serviceId, text, primaryLabel, secondaryLabel, extra, (byte)1);
      this.showResult(new CharUtil(new SearchResult[]{result}, result.getPoint().toString(), start, count), true);
   }

   /**
    * Logs event code 5 with a value joined from v= and s= pairs.
    */
   private static void logEvent(String view, String source) {
      Logger.log((short)5, "v", Logger.join(new String[]{"v=" + view, "s=" + source}));
   }

   public SavedSearchBrowser(SettingsStore settings, AppState firstState, AppState secondState, Alignment alignment) {
      super(settings, firstState, secondState, alignment);
      // Each instance registers itself with Preferences as it is built.
      Preferences.register(this);
   }

   /**
    * Resets paging state. pendingPage and selectPending are kept, and onBack depends on
    * pendingPage surviving this call.
    */
   public final void release() {
      super.release();
      this.history.removeAllElements();
      this.pageIndex = -1;
      this.pendingState = -1;
      this.selectMode = false;
   }

   /** A new search, unlike another page of the one shown, opens as setMenu picks for its size. */
   public final void startSearch() {
      this.pendingState = -1;
   }

   /**
    * Remembers the shown page for onBack; clearPending, called on every page move, drops it.
    */
   public final void captureSelection() {
      this.pendingPage = this.getPage(this.pageIndex);
   }

   /**
    * Stores page at its page number and makes it current. Resizing to number plus 1 drops any
    * later pages and leaves unfilled earlier slots null; for example, page 2 on an empty history
    * gives size 3 with slots 0 and 1 null.
    */
   public final void addPage(CharUtil page) {
      int pageNumber = page.getPageNumber();
      this.history.setSize(pageNumber + 1);
      this.history.setElementAt(page, pageNumber);
      this.pageIndex = pageNumber;
   }

   /** A page read back from the store gets a header row saying so. */
   private boolean hasHeader() {
      return ((CharUtil)this.menu).isRestoredWithResults();
   }

   /** The index of the result whose text is key, or -1. */
   private int findItemIndex(String key) {
      for(int index = 0; index < this.menu.size(); ++index) {
         if(((SearchResult)this.menu.getElementAt(index)).getText().equals(key)) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Needs a valid history index; Vector.elementAt throws for one outside the vector, such as -1,
    * and returns null for an unfilled slot.
    */
   private CharUtil getPage(int index) {
      return (CharUtil)this.history.elementAt(index);
   }

   public final String getHotkeyLabel() {
      return hotkeyLabel;
   }

   /**
    * Always returns true.
    */
   public final boolean clearPending() {
      this.pendingPage = null;
      return true;
   }

   static {
      // The int tables below are handed unchanged to taxi row widgets through setGradient; nothing
      // in this class reads them.
      hotkeyLabel = Platform.getString(344);
      gradientRows = new int[][]{{16777213, 16711669, 16580584}, {16711669, 15987904, 14274940}, {16580584, 14143355, 15197102}};
      gradientCols = new int[]{16515038, 13747822, 16448223};
      gradientLeft = new int[][]{{16383962, 16383706}, {13616237, 10588748}, {16317147, 16052932}};
      gradientRight = new int[][]{{16449251, 11510878, 13813650}, {16645875, 14803628, 11379549}, {16777213, 16382700, 15659986}};
      gradientSteps = new int[]{16052938, 10457163, 15594695};
   }
}
