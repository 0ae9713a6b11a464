/*
 * Shows a route's trip overview and its route-options form, switching on the `mode` field. Each
 * setMode() call has rebuildUi() rebuild the list from `directions`: mode 1 is the overview with
 * one box per trip, and mode 2 is the options form made of checkboxes and radio groups.
 * handleKey() records the cursor for the current mode, then maps back, confirm, the next/previous
 * keys and row activation to setMode(), showTrip(), requestMoreTrips() or sendRouteChanges(). A
 * route asked for by requestMoreTrips() arrives through setDirections(), which merges a type-6
 * result into the route kept in previousDirections. saveDirections() and loadSavedDirections()
 * persist the current route as a blob in the platform file store.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class DirectionsScreen extends BaseScreen {
   private static final String startFormat;
   private static final String endFormat;
   private static final String routeFailedMessage;
   private static final String routeFoundMessage;
   private static final String candidatesLabel;
   public static final String optionsTitle;
   public static final String earlierTripsLabel;
   public static final String mainTitle;
   public static final String laterTripsLabel;
   public static final String requestLabel;
   public static final String clockFormat;
   /**
    * Read from the platform settings with defaults; handleKey() treats these two key codes as
    * requests for later and earlier trips.
    */
   private final int nextKeyCode;
   private final int prevKeyCode;
   private final DirectionsStepView directionsHost;
   private final SettingsStore statusSink;
   private final AppState messenger;
   private final TextRenderer bodyFont;
   private final TextRenderer headingFont;
   private final TextRenderer detailFont;
   private static Platform platform = Platform.getInstance();
   private ListContainer view;
   private WrappedTextItem statusLabel;
   /**
    * One slot per optionEntries element, filled only while mode 2 is built; slots for entry kinds
    * other than 0 or 1 stay null.
    */
   private SessionCore[] rows;
   /**
    * Count of checkboxes plus radio buttons built in mode 2; a cursor index equal to it lies past
    * all of them, on the footer request row.
    */
   private int expectedRowCount;
   /**
    * Holds the replaced route while more trips are being fetched; setDirections() merges the
    * result into it and then clears it.
    */
   private Route previousDirections;
   private Pane scrollPane;
   private long lastUpdateTime;
   /**
    * Focus indexes for modes 1 and 2, saved before each key is handled and reapplied after every
    * rebuild.
    */
   private int overviewCursor;
   private int optionsCursor;
   /**
    * Option descriptors that setDirections() picks from CellRecord by the route's option ids;
    * empty until a route is set.
    */
   private Vector optionEntries = new Vector(0);
   public Route directions;
   /**
    * Values used: 0 after backing out of the overview, 1 overview, 2 options, 3 waiting for more
    * trips, 4 showing one trip, 5 after choosing the candidates row.
    */
   public int mode;

   static {
      optionsTitle = Platform.getString(239);
      mainTitle = Platform.getString(33);
      String earlierLabel;
      // The earlier and later labels depend on touch mode, which is checked once at class load.
      if (!Platform.isTouchMode()) {
         earlierLabel = Platform.getString(461);
      } else {
         earlierLabel = Platform.getString(474);
      }

      earlierTripsLabel = earlierLabel;
      String laterLabel;
      if (Platform.isTouchMode()) {
         laterLabel = Platform.getString(475);
      } else {
         laterLabel = Platform.getString(462);
      }

      laterTripsLabel = laterLabel;
      requestLabel = Platform.getString(483);
      clockFormat = Platform.getString(35);
      startFormat = Platform.getString(401);
      endFormat = Platform.getString(91);
      routeFailedMessage = Platform.getString(253);
      routeFoundMessage = Platform.getString(256);
      candidatesLabel = Platform.getString(315);
   }

   /**
    * Fills clockFormat with the current time text; the overview status row shows it and
    * tickTimer() refreshes it.
    */
   private static String buildStatusText() {
      return StringUtil.format(clockFormat, TimeFormat.currentTimeText());
   }

   /**
    * Dropping the list and pane lets the next rebuildUi() on an active screen create fresh ones.
    */
   public final void onDeactivate() {
      this.view = null;
      this.scrollPane = null;
   }

   /**
    * Every mode change rebuilds the whole list, even when the mode stays the same.
    */
   private int setMode(int newMode) {
      this.mode = newMode;
      this.rebuildUi();
      return newMode;
   }

   /**
    * Logs one event with fields a=, o= and v=; the callers use actions c, nc, a and od.
    */
   private static void logRouteState(String action, String option, String value) {
      String[] parts = new String[]{
         (new StringBuffer()).append("a=").append(action).toString(),
         (new StringBuffer()).append("o=").append(option).toString(),
         (new StringBuffer()).append("v=").append(value).toString()
      };
      Logger.log((short)4, "o", Logger.join(parts));
   }

   private static void logInfo(String s) {
      Logger.log((short)56, "ir", s);
   }

   private static void logMessage(String s) {
      Logger.log((short)4, "sa", s);
   }

   public final void paintPage(CanvasPainter canvas) {
      // The list is painted first so that the status overlay drawn next sits on top of it.
      this.scrollPane.paintClipped(canvas, 0, 0);
      this.messenger.drawStatus(canvas);
   }

   private TextWidget addOptionRow(String label, boolean value) {
      return BaseMenuScreen.addOption(this.view, label, value, this.fonts.sheet);
   }

   private int getRowWidth() {
      return this.view.getContentWidth();
   }

   /** The selected row's index among the rows that take focus (segments and option rows). */
   private int getCursorIndex() {
      // Example: with children [text, option, text, option] and the last one selected, the result
      // is 1.
      Item item = this.view.getSelected();
      int index = 0;
      for (int i = 0; i < this.view.indexOfChild(item); i++) {
         if (this.view.getChild(i).takesFocus()) {
            index++;
         }
      }
      return index;
   }

   /** The row that takes focus at index cursor. */
   private Item getCursorRow(int cursor) {
      for (int i = 0; i < this.view.getChildCount(); i++) {
         // Because of &&, cursor is only decremented on focusable rows, so cursor 2 returns the
         // third focusable row and a cursor past the last one returns null.
         if (this.view.getChild(i).takesFocus() && cursor-- == 0) {
            return this.view.getChild(i);
         }
      }
      return null;
   }

   /**
    * With candidates an extra candidates row sits above the segment rows, so segment indexes shift
    * down by one.
    */
   private int adjustForOffset(int index) {
      int offset;
      if (!this.directions.hasAlternates()) {
         offset = 0;
      } else {
         offset = 1;
      }

      return index + offset;
   }

   /**
    * The options form shows DONE; other modes show MENU only outside touch mode.
    */
   public final CommandSpec getLeftCommand() {
      switch(this.mode) {
      case 2:
         return Focus.DONE;
      default:
         if (!Platform.isTouchMode()) {
            return Focus.MENU;
         }

         return null;
      }
   }

   /**
    * BACK is offered only in the overview and options modes.
    */
   public final CommandSpec getRightCommand() {
      switch(this.mode) {
      case 1:
      case 2:
         return Focus.BACK;
      default:
         return null;
      }
   }

   // True once the accumulated span is too long to be merged into one entry.
   private static boolean isTooLongToMerge(int duration, int distance) {
      // Example: a pending span with duration 500 and distance 0 counts as too long; one with 480
      // and 666 does not.
      return duration > 480 || distance > 666;
   }

   public final boolean isSelectMode() {
      // These are exactly the modes for which rebuildUi() adds no rows.
      return this.mode == 0 || this.mode == 3 || this.mode == 4 || this.mode == 5;
   }

   public final boolean isDetailMode() {
      return this.mode == 2 || this.mode == 3;
   }

   /**
    * Only the overview status row is refreshed, at most once every 10 seconds; Math.abs also
    * triggers a refresh if the clock moves backwards.
    */
   public final boolean tickTimer(boolean z) {
      if (this.mode == 1 && this.statusLabel != null && Math.abs(System.currentTimeMillis() - this.lastUpdateTime) > 10000L) {
         this.lastUpdateTime = System.currentTimeMillis();
         this.statusLabel.setText(DirectionsScreen.buildStatusText());
      }

      return this.updateTime(this.scrollPane);
   }

   /**
    * When the route already has a selected trip, the overview cursor is put on that trip's row and
    * the trip is opened directly. Otherwise a Directions route opens its first trip, and any other
    * route opens the overview.
    */
   public final void onActivate() {
      int trip = this.directions.selectedTrip;
      if (trip != -1) {
         this.overviewCursor = this.adjustForOffset(trip);
         this.deactivate();
         this.showTrip(trip);
      } else {
         if (!(this.directions instanceof Directions)) {
            this.setMode(1);
         } else {
            this.deactivate();
            this.showTrip(0);
         }

      }
   }

   public final void onLayout() {
      // Trip boxes take their width from the view's content width, so a rebuild after layout
      // rewraps them.
      if (this.active) {
         int selection = -1;
         if (this.view != null) {
            // The selection is kept across the rebuild by its row index, since rebuildUi()
            // replaces the view.
            selection = this.view.indexOfChild(this.view.getSelected());
         }

         this.rebuildUi();
         if (selection != -1) {
            this.view.select(this.view.getChild(selection));
         }

      }
   }

   private void applyCursor(int cursor) {
      // Cursor 0 selects the first enabled row rather than the first focusable one.
      if (cursor != 0) {
         this.view.select(this.getCursorRow(cursor));
      } else {
         this.view.selectFirstEnabled();
      }

   }

   private void showTrip(int segment) {
      // Mode 4 builds an empty list; the host then shows the active trip of the route.
      this.setMode(4);
      this.directions.setActiveTrip(segment);
      this.directionsHost.setMenu(this.directions);
   }

   /**
    * The cast requires a ContentEntry; both callers only reach this when directions is one with
    * trips. The variant copies both legs and takes direction -1 for earlier trips or 1 for later
    * ones, and mode 3 waits for setDirections().
    */
   private void requestMoreTrips(int direction) {
      this.previousDirections = this.directions;
      this.directions = ((ContentEntry)this.previousDirections).createVariant();
      this.directions.previousLeg = this.previousDirections.previousLeg;
      this.directions.nextLeg = this.previousDirections.nextLeg;
      this.directions.direction = direction;
      this.setMode(3);
   }

   public DirectionsScreen(NavigationController controller, DirectionsStepView host, AppState appState, SettingsStore settings) {
      super(controller, null);
      this.rows = null;
      this.expectedRowCount = 0;
      this.messenger = appState;
      this.statusSink = settings;
      this.nextKeyCode = platform.getInt("NextKey", 54);
      this.prevKeyCode = platform.getInt("PrevKey", 52);
      this.directionsHost = host;
      this.bodyFont = StyleFactory.createPlainStyle(false);
      this.headingFont = StyleFactory.createBoldStyle();
      this.detailFont = StyleFactory.createBoldBlackStyle(false);
      // The screen starts in the overview; rows stays null until the options form is built.
      this.mode = 1;
   }

   /**
    * Returns null when nothing is stored or reading fails; the IOException is logged. A restored
    * Directions route is marked ready before it is returned.
    */
   public static Route loadSavedDirections(IconCache context) {
      FileStore fileStore = platform.getFileStore();
      // A dirty CellRecord clears the saved-directions record and the blobs under the
      // SAVED_DIRECTIONS_DB prefix before reading.
      if (CellRecord.getInstance().isDirty()) {
         fileStore.writeRecord("SAVED_DIRECTIONS", null);
         fileStore.deleteBlobsByPrefix("SAVED_DIRECTIONS_DB");
      }

      DataInput input = Preferences.read(fileStore, "PROTO_SAVED_DIRECTIONS_DB");
      if (input != null) {
         try {
            Route route = Route.read(input, context);
            if (route instanceof Directions) {
               route.markReady();
            }

            return route;
         } catch (IOException ioe) {
            Logger.logError("UI-TDW", ioe);
         }
      }

      return null;
   }

   public final void saveDirections() {
      FileStore fileStore = platform.getFileStore();
      // An inactive screen whose host shows no menu has nothing to keep, so the stored blob is
      // deleted.
      if (!this.active && this.directionsHost.getMenu() == null) {
         fileStore.deleteBlobsByPrefix("PROTO_SAVED_DIRECTIONS_DB");
      } else {
         try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream dataOut = new DataOutputStream(stream);
            this.directions.saveTo(dataOut);
            fileStore.saveBlob(stream.toByteArray(), "PROTO_SAVED_DIRECTIONS_DB");
         } catch (IOException e) {
            return;
         } catch (OutOfMemoryError e) {
            Logger.logError("UI-DL save", e);
         }

      }
   }

   /**
    * New option values are compared by id with the route's previous optionValues. A new or changed
    * id logs a c event, and nc is logged when nothing changed. The new values then replace the old
    * ones and the route is marked unloaded.
    */
   private void sendRouteChanges() {
      // Rows line up with optionEntries; mode 2 of rebuildUi() leaves the slot of an entry of another
      // kind than 0 or 1 empty, and it sends nothing.
      Vector kept = new Vector();
      for (int index = 0; index < this.rows.length; ++index) {
         if (this.rows[index] != null) {
            kept.addElement(this.rows[index].toMessage());
         }
      }

      MessageBuffer[] updated = new MessageBuffer[kept.size()];
      kept.copyInto(updated);
      MessageBuffer[] previous = this.directions.optionValues;
      int changed = 0;
      Hashtable hashtable = new Hashtable();

      int index;
      MessageBuffer option;
      for (index = 0; index < previous.length; ++index) {
         option = previous[index];
         // If an id appears twice in the previous values, the later value wins.
         hashtable.put(new Integer(option.getInt(1)), new Integer(option.getInt(2)));
      }

      for (index = 0; index < updated.length; ++index) {
         option = updated[index];
         Integer id = new Integer(option.getInt(1));
         Integer value = new Integer(option.getInt(2));
         // Example: previous {5→0} and updated {5→1, 7→0} log c for 5 with value 1 and for 7 with
         // value 0.
         if (!hashtable.containsKey(id) || !hashtable.get(id).equals(value)) {
            changed = 1;
            logRouteState("c", id.toString(), value.toString());
         }
      }

      if (changed == 0) {
         logRouteState("nc", "", "");
      }

      this.directions.optionValues = updated;
      this.directions.markUnloaded();
   }

   public final void setDirections(Route route) {
      // Clears the pending entry in the settings store only when the route asks for it.
      if (route.clearPending) {
         this.statusSink.setPending(null);
      }

      // A type-6 route answers requestMoreTrips(): it is merged into the kept route, which stays
      // current. The direction sign chooses between the found and failed status messages.
      if (route.type == 6) {
         if (this.previousDirections != null) {
            route.mergeFrom((ActionTarget)this.previousDirections);
            route = this.previousDirections;
         }

         if (route.direction >= 0) {
            this.messenger.setStatus(routeFoundMessage);
         } else {
            this.messenger.setStatus(routeFailedMessage);
         }
      }

      // Cleared in every case, so only one request for more trips is tracked at a time.
      this.previousDirections = null;
      this.directions = route;
      if (route.hasNotices()) {
         DirectionsStepView.logEvent("ha");
      }

      if (route.origin != null) {
         logInfo("sa");
      }

      if (route.destination != null) {
         logInfo("ea");
      }

      if (route.optionIds.length > 0) {
         logRouteState("a", "", "");
      }

      CellRecord.getInstance().checkOptionIds(route.optionIds);
      this.optionEntries = CellRecord.getInstance().filterByIds(route.optionIds);
      // Puts the cursor on the first trip row, which comes after the candidates row when there is
      // one.
      this.overviewCursor = this.adjustForOffset(0);
      this.optionsCursor = 0;
   }

   public final int handleKey(TextRange event) {
      this.messenger.setStatus((String)null);
      // The cursor is saved before anything below changes the mode, so the rebuild can restore it.
      int index = this.getCursorIndex();
      switch(this.mode) {
      case 1:
         this.overviewCursor = index;
         break;
      case 2:
         this.optionsCursor = index;
         break;
      default:
         break;
      }

      // Back from the options form discards the edits and logs nc. The overview goes to mode 0 and
      // returns 1; any other mode goes to the overview, and the same event then continues through
      // the checks below on the new list.
      if (event.action == 8) {
         if (this.mode == 2) {
            logRouteState("nc", "", "");
         } else {
            logMessage("b");
         }

         int newMode;
         switch(this.mode) {
         case 1:
            newMode = 0;
            break;
         case 2:
            newMode = 1;
            break;
         default:
            newMode = 1;
            break;
         }

         this.setMode(newMode);
         if (this.mode == 0) {
            return 1;
         }
      }

      // Confirm in the options form applies the edited values.
      if (event.action == 6 && this.mode == 2) {
         this.sendRouteChanges();
         return 1;
      } else {
         int key = event.keyCode;
         // These keys only work for a ContentEntry route with trips; otherwise they fall through
         // to the list.
         if (key == this.nextKeyCode || key == this.prevKeyCode) {
            if (this.directions instanceof ContentEntry && this.directions.tripCount > 0) {
               String s;
               if (key != this.nextKeyCode) {
                  s = "e";
               } else {
                  s = "l";
               }

               logMessage(s);
               int direction;
               if (key != this.nextKeyCode) {
                  direction = -1;
               } else {
                  direction = 1;
               }

               this.requestMoreTrips(direction);
               return 1;
            }
         }

         // A result of -3 from the list means the selected row was activated.
         if (this.view.handleKey(event) == -3) {
            int cursor = this.getCursorIndex();
            switch(this.mode) {
            case 1:
               int count = this.directions.tripCount;
               int offset;
               if (this.directions.hasAlternates()) {
                  offset = 1;
               } else {
                  offset = 0;
               }

               // The candidates row, when present, is the first focusable row.
               if (this.directions.hasAlternates() && cursor == 0) {
                  logInfo("o");
                  this.setMode(5);
                  return 1;
               } else {
                  // Rows after the segments are, in order, previous route, next route and route
                  // options, matching the rows added in rebuildUi(). With candidates and 5 segments,
                  // cursor 6 is previous, 7 next and 8 options.
                  if (cursor - offset < count) {
                     logMessage(String.valueOf(cursor - offset));
                     this.showTrip(cursor - offset);
                     return 1;
                  }

                  if (cursor == count + offset + 0) {
                     this.requestMoreTrips(-1);
                     return 1;
                  }

                  if (cursor == count + offset + 1) {
                     this.requestMoreTrips(1);
                     return 1;
                  }

                  if (cursor == count + offset + 2) {
                     logRouteState("od", "", "");
                     this.setMode(2);
                  }
               }
               break;
            case 2:
               // Activating the footer request row also applies the option values.
               if (this.getCursorIndex() == this.expectedRowCount) {
                  this.sendRouteChanges();
                  return 1;
               }
               break;
            default:
               break;
            }
         }

         // Every key not consumed above returns 3.
         return 3;
      }
   }

   private void rebuildUi() {
      // Each rebuild creates a new pane and list, so every row from the previous build is
      // discarded.
      if (this.active) {
         this.scrollPane = this.fonts.createPane(false, true);
         this.view = (ListContainer)this.scrollPane.getChild();
         switch(this.mode) {
         case 1:
            BaseMenuScreen.addStyledText(this.view, mainTitle, -16777216, this.headingFont);
            BaseMenuScreen.addWrappedText(this.view, StringUtil.format(startFormat, DirectionsWizard.toDisplayString(this.directions.origin)), -16777216, this.bodyFont, true);
            BaseMenuScreen.addWrappedText(this.view, StringUtil.format(endFormat, DirectionsWizard.toDisplayString(this.directions.destination)), -16777216, this.bodyFont, true);
            if (this.directions.hasAlternates()) {
               this.addOptionRow(candidatesLabel, false);
            }

            // Resetting lastUpdateTime makes tickTimer() wait a full 10 seconds before the next
            // refresh.
            this.statusLabel = BaseMenuScreen.addStyledText(this.view, DirectionsScreen.buildStatusText(), -7566196, this.bodyFont);
            this.lastUpdateTime = System.currentTimeMillis();
            String notice = this.directions.label;
            if (!StringUtil.isEmpty(notice)) {
               BaseMenuScreen.addStyledText(this.view, notice, -65536, this.bodyFont);
            }

            // Trip boxes are built only for routes of type 0.
            if (this.directions.type == 0) {
               for (int segment = 0; segment < this.directions.tripCount; ++segment) {
                  // buildDescription() and the step accessors read the active trip, so the
                  // selection is restored after each box.
                  int savedSegment = this.directions.selectedTrip;
                  GridLayout box = GridLayout.create(1, 4);
                  this.directions.setActiveTrip(segment);
                  String title = this.directions.buildDescription();
                  if (this.directions.hasCurrentTripTime()) {
                     title = (new StringBuffer()).append(CharUtil.toText('\ued3f')).append(" ").append(title).toString();
                  }

                  WrappedTextItem instructionItem = new WrappedTextItem(0, 0, this.getRowWidth() - 12, this.detailFont, title);
                  instructionItem.color = -14006936;
                  // A trip with an empty title gets only its steps row.
                  if (!StringUtil.isEmpty(instructionItem.text)) {
                     box.appendChild(instructionItem);
                  }

                  int pendingDuration = 0;
                  StringBuffer buffer = new StringBuffer();
                  this.directions.setActiveTrip(segment);
                  long pendingIcon = 0L;
                  int pendingDistance = 0;
                  // The loop reads steps only below this index, so the last step never appears in
                  // the summary.
                  int lastStep = this.directions.getStepCount() - 1;
                  int step = 0;
                  int started = 0;

                  // Consecutive minor steps are merged until they get too long.
                  do {
                     String label = null;
                     long icon = 0L;
                     if (step < lastStep) {
                        CellRecord record = this.directions.getStep(step);
                        if (record.getLegType() != 2) {
                           if (!isTooLongToMerge(pendingDuration, pendingDistance)) {
                              ++step;
                              icon = record.getIconId();
                              label = record.getLineName();
                           } else {
                              icon = pendingIcon;
                           }

                           pendingDistance = 0;
                           pendingDuration = 0;
                           pendingIcon = 0L;
                        } else {
                           if (pendingIcon == 0L) {
                              pendingIcon = record.getIconId();
                           }

                           pendingDistance += record.getDistance();
                           pendingDuration += record.getDuration();
                           ++step;
                        }
                     } else {
                        pendingDuration = 0;
                        icon = pendingIcon;
                        pendingDistance = 0;
                        pendingIcon = 0L;
                     }

                     if (icon != 0L) {
                        // A separator goes before every icon except the first.
                        if (started != 0) {
                           buffer.append(" ");
                           buffer.append(CharUtil.toText('\ued17'));
                           buffer.append(" ");
                        } else {
                           started = 1;
                        }

                        // The route's cache maps the icon id to a glyph character.
                        buffer.append(CharUtil.toText(this.directions.cache.getChar(icon)));
                        if (!StringUtil.isEmpty(label)) {
                           buffer.append(" ");
                           buffer.append(label);
                        }
                     }
                  } while (step < lastStep || pendingIcon != 0L);

                  String stepsText = buffer.toString();
                  TextRenderer renderer = Platform.fitRenderer(this.bodyFont, stepsText, 1, 1);
                  WrappedTextItem stepsItem = new WrappedTextItem(0, 0, this.getRowWidth() - 12, renderer, stepsText);
                  stepsItem.color = -13599807;
                  box.appendChild(stepsItem);
                  BaseMenuScreen.addComponent(box, this.view);
                  BaseMenuScreen.addDivider(this.view);
                  this.directions.setActiveTrip(savedSegment);
               }
            }

            // These rows and the options row must match the offsets in handleKey(): earlier,
            // later, then options after the trips.
            if (this.directions instanceof ContentEntry && this.directions.tripCount > 0) {
               this.addOptionRow(earlierTripsLabel, false);
               this.addOptionRow(laterTripsLabel, false);
            }

            if (!this.optionEntries.isEmpty()) {
               this.addOptionRow(optionsTitle, false);
            }

            this.view.updateBounds();
            break;
         case 2:
            int rowCount = 0;
            int afterChoice = 0;
            int index = 0;
            BaseMenuScreen.addStyledText(this.view, optionsTitle, -16777216, this.headingFont);
            MessageBuffer[] selected = this.directions.optionValues;
            // Rows are indexed like optionEntries so that sendRouteChanges() can walk them in
            // order.
            this.rows = new SessionCore[this.optionEntries.size()];

            for (; index < this.optionEntries.size(); ++index) {
               MessageBuffer entry = (MessageBuffer)this.optionEntries.elementAt(index);
               // Kind 0 builds a checkbox, kind 1 a labelled radio group; any other kind adds
               // nothing.
               int kind = entry.getInt(3);
               int id = entry.getInt(1);
               String label = entry.getString(2);
               int defaultValue = entry.getInt(7);
               int search = 0;
               int value;

               // Uses the route's stored value for this id, or the entry's default. Example: id 7
               // with no stored value takes field 7 of the entry.
               while(true) {
                  if (search >= selected.length) {
                     value = defaultValue;
                     break;
                  }

                  if (selected[search].getInt(1) == id) {
                     value = selected[search].getInt(2);
                     break;
                  }

                  ++search;
               }

               if (kind != 0) {
                  if (kind == 1) {
                     BaseMenuScreen.addSpace(this.view, 4);
                     BaseMenuScreen.addStyledText(this.view, label, -16777216, this.detailFont);
                     Controller choices = new Controller(false);
                     this.rows[index] = SessionCore.forChoice(id, choices);
                     int choiceCount = entry.getCount(4);
                     // afterChoice makes a checkbox that follows a radio group get a spacer first.
                     afterChoice = 1;

                     for (int choice = 0; choice < choiceCount; ++choice) {
                        ++rowCount;
                        String choiceLabel = entry.getMessageAt(4, choice).getString(6);
                        BaseMenuScreen.addRadioButton(this.view, choiceLabel, choices, this.bodyFont);
                     }

                     // A stored index outside the choices falls back to the default before that
                     // button is pressed.
                     if (value >= choiceCount || value < 0) {
                        value = defaultValue;
                     }

                     choices.getChoice(value).press();
                  }
               } else {
                  if (afterChoice != 0) {
                     BaseMenuScreen.addSpace(this.view, 4);
                  }

                  CheckBox2 checkbox = BaseMenuScreen.addCheckBox(this.view, label);
                  afterChoice = 0;
                  checkbox.setChecked(value != 0);
                  this.rows[index] = SessionCore.forCheckBox(id, checkbox);
                  ++rowCount;
               }
            }

            BaseMenuScreen.addSpace(this.view, 4);
            BaseMenuScreen.addFooterText(this.view, requestLabel);
            this.expectedRowCount = rowCount;
            this.view.updateBounds();
            break;
         default:
            break;
         }

         // The saved cursor of the mode that was just built is reapplied.
         switch(this.mode) {
         case 1:
            this.applyCursor(this.overviewCursor);
            break;
         case 2:
            this.applyCursor(this.optionsCursor);
            return;
         default:
            break;
         }
      }
   }
}
