package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class Route extends ActionTarget implements Persistable,
        Stream, PanelHost, Scrollable {

    /** Shared lock for generating unique IDs across all instances. */
    private static final Object lock = new Object();

    private static final String nameSeparatorPattern = Platform.getString(446);

    private static final String nameDetailPattern = Platform.getString(278);

    private static final String mapPointName = Platform.getString(188);

    private static final String myLocationName = Platform.getString(297);

    public Panel[] originAlternates;
    public Panel[] destinationAlternates;
    public Panel destination;

    private final int serialId;

    /** Counter for unique IDs. */
    private static int instanceCounter = 1;

    /** Currently selected item within the selected step (0 based index). */
    public int selectedIndex;

    public boolean loaded;

    public Date departureTime;

    public int timeMode;

    public Panel origin;
    public MessageBuffer options;
    public MessageBuffer askedTime;

    public int askedTimeMode;
    public String label;
    public CellRecord trips[];

    /**
     * Starts empty so that length-based loops and hasNotices work before any parse.
     */
    public MessageBuffer[] notices = {};

    public byte stage;

    private int pointFormat;

    /** Initialized to an invalid entry. */
    private int travelMode = -1;

    /** Timestamp for timing. */
    private long createdAt;

    private boolean hasStartLeg;

    private boolean hasEndLeg;

    /** Endpoints kept by {@link #saveEndpoints()}. */
    private Panel savedOrigin, savedDestination;

    public boolean ready;

    public int state;

    /**
     * -1 matches no case in isCompleted, so a new route is not completed.
     */
    public int status = -1;

    public IconCache cache;

    public int selectedTrip;

    /**
     * Starts empty so that getAlertCount and getAlert work before any parse.
     */
    public SessionCore[] agencies = {};

    private boolean hasNote;

    public int tag;

    public int tripCount;

    public int savedPosition;

    public int unitType;

    public int optionIds[];

    public MessageBuffer optionValues[];

    /** 6 for a request of the trips before or after those shown (ContentEntry.createVariant). */
    public int type;

    /**
     * Of a type 6 request, -1 for the trips before those shown and 1 for those after; of the
     * route its reply is merged into, the index of the first trip found, -1 when none was.
     */
    public int direction = -1;

    /** The server's marks of the first and the last trip, which a type 6 request sends back. */
    public MessageBuffer previousLeg, nextLeg;

    /** A reply is in, so the status line's pending text goes. */
    public boolean clearPending;

    /**
     * Builds the proto of an endpoint and its alternates.
     *
     * @param source
     *            endpoint
     * @param alternates
     *            alternates, or null
     * @return endpoint element
     */
    private static MessageBuffer buildPointProto(Panel source, Panel[] alternates) {
        MessageBuffer result = new MessageBuffer(MessageSchema.ENDPOINT).newMessage(5);

        // Field 6 is 1 when alternates are given and 0 otherwise. parsePointList builds a list
        // only for modes 1 and 2.
        result.setInt(6, alternates != null ? 1 : 0);

        result.addMessage(7, CellRecord.panelToProto(source));
        // The endpoint itself is always entry 0, and alternates equal to it are not repeated.
        if (alternates != null)
            for (int i = 0; i < alternates.length; i++)
                if (!alternates[i].equals(source))
                    result.addMessage(7, CellRecord.panelToProto(alternates[i]));

        return result;
    }

    /**
     * Reads a directions results stream: a 4-byte header indicating the
     * length of the remaining data, followed by a buffer of that size.
     * @param in input to read from
     * @param cache
     * @return object initialized from input
     * @throws IOException if the stream is malformed
     */
    public static Route read(DataInput in, IconCache cache)
            throws IOException {

        MessageBuffer root = new MessageBuffer(MessageSchema.ROOT);
        // The stream is length-prefixed, as written by saveTo. Because of the cast below, in
        // must also be an InputStream.
        int size = in.readInt();
        root.readFrom((InputStream) in, size);

        Route route;
        // The route type decides the subclass: 1 gives ContentEntry, 2 gives ToggleLink, and any
        // other value gives Directions.
        switch (root.getMessage(2).getInt(2)) {
        case 1:
            route = new ContentEntry(cache);
            break;
        case 2:
            route = new ToggleLink(cache);
            break;
        default:
            route = new Directions(cache);
            break;
        }

        // A failed parse is reported as an IOException rather than returning a partly filled
        // route.
        if (!route.readFrom(root))
            throw new IOException("Malformed directions stream.");

        return route;
    }

    public Route(IconCache ic) {
        // Empty arrays let saveTo and toRequestProto loop without null checks.
        optionIds = new int[0];
        optionValues = new MessageBuffer[0];
        this.cache = ic;

        // Synchronize explicitly because these need to be unique
        synchronized (lock) {
            // The counter starts at 1 and is pre-incremented, so the first route gets 2.
            serialId = ++instanceCounter;
        }

        // The creation time is the base for the elapsed time that readFrom logs.
        createdAt = System.currentTimeMillis();
    }

    /**
     * @param source
     * @return solution
     */
    public static int pointFormatOf(MessageBuffer source) {
        // The format is 4 when field 13 is present and 1 otherwise.
        return source.hasField(13) ? 4 : 1;
    }

    /**
     * Initializes panels.
     *
     * @param from
     *            source
     * @param to
     *            destination
     * @param requestOptions
     *            options
     * @param ic
     */
    public Route(final Panel from, final Panel to, final MessageBuffer requestOptions,
            final IconCache ic) {
        this(ic);

        origin = from;
        destination = to;
        options = requestOptions;

        // Trips stay null until a response is parsed, and getCurrentTrip returns null meanwhile.
        trips = null;

        // The step the step view opens on the map: -1 (none, the list is shown) until a saved
        // route brings its selected one.
        savedPosition = -1;

        // This is reset after this(ic) so that the timing starts once the endpoints are set.
        createdAt = System.currentTimeMillis();
    }

    public abstract int getMaxTrips();

    public Route(final PanelHost from, final IconCache ic) {
        this(from.getFrom(), from.getTo(), from.getPayload(), ic);
    }

    /**
     * Adds a point to the route.
     * @param route buffer to add into.
     * @param point point to add
     */
    public static void addPointTo(MessageBuffer route, Panel point) {
        route.addMessage(2, CellRecord.panelToProto(point));
    }

    public final boolean hasNamedEndpoint() {
        return (origin != null && !StringUtil.isEmpty(origin.description))
                || (destination != null && !StringUtil.isEmpty(destination.description))
                || (getCurrentTrip() != null && getCurrentTrip().hasLegWithPanorama());
    }

    public final boolean hasEndpointLocation() {
        return false
                || ((origin != null) && (origin.hasLocation()))
                || ((destination != null) && (destination.hasLocation()));
    }

    public final boolean hasStepGeometry() {
        for (int i = 0; i < trips.length; i++)
            if (trips[i] != null && trips[i].routeOptions != null)
                return true;
        return false;
    }

    public final boolean hasTimedStep() {
        boolean result = false;

        // The loop stops at the first step with a scheduled time of 0 or more.
        for (int i = 0; i < getStepCount() && !result; i++)
            result = getStep(i).getLongOrNegative() >= 0;

        return result;
    }

    public abstract int getInitialTrip();

    /**
     * Sets currently selected item.
     * @param selection new item to select
     */
    public final void setPosition(int selection) {
        selectedIndex = selection;

        // A negative selection resets stage to 0. A non-negative one moves stage from 0 to 1 and
        // leaves any later stage unchanged.
        if (selectedIndex >= 0) {
            if (stage == 0)
                stage = 1;
        } else
            stage = 0;
    }

    /** Returns location details from either 'primary' or overridden point. */
    public static Panel mergePoint(final Panel primary, final Panel point) {
        // A null or empty primary returns point unchanged.
        if ((primary != null) && !primary.isEmpty()) {
            // Primary types 3 and 4 keep their own title. Other types use the point's title, or
            // its address when the title is empty.
            String name = (primary.type == 4 || primary.type == 3)
                    ? primary.name : (StringUtil.isEmpty(point.name)
                    ? point.address : point.name);
            return Panel.withNames(primary, name, point.description);
        }
        return point;
    }

    public static MessageBuffer wrapProto(MessageBuffer child, byte[] icon) {
        MessageBuffer result = new MessageBuffer(null);
        result.setMessage(8, child);
        if (icon != null)
            result.setBytes(9, icon);
        return result;
    }

    public static MessageBuffer encodeSegment(Bytes segment, int format) {
        // Format 1 uses the encoded form. Any other format is wrapped with field 1 set to 4.
        if (format == 1)
            return CellRecord.pointToProto(segment);

        MessageBuffer result = new MessageBuffer(MessageSchema.POSITION);
        result.setMessage(13, CellRecord.toScaledProto(segment));
        result.setInt(1, 4);
        return result;
    }

    /**
     * Stores as binary stream.
     * @throws IOException
     */
    public final void saveTo(DataOutput out) throws IOException {
        MessageBuffer request = new MessageBuffer(MessageSchema.ROOT);

        MessageBuffer result = new MessageBuffer(MessageSchema.ROUTE);

        result.setInt(1, status);

        result.setInt(2, travelMode);

        if (departureTime != null)
            result.setMessage(3, TimeFormat.fromDate(departureTime));

        result.setInt(4, timeMode);

        result.setInt(13, unitType);

        // Origin comes before destination. parseStepsFrom reads entry 0 as the start and entry 1
        // as the end.
        result.addMessage(5, buildPointProto(origin,
                originAlternates));
        result.addMessage(5, buildPointProto(destination,
                destinationAlternates));

        // The first tripCount entries of trips must be non-null here.
        for (int i = 0; i < tripCount; i++) {
            MessageBuffer step = result.newMessage(8);

            MessageBuffer point = new MessageBuffer(MessageSchema.ROUTE_LEG);
            trips[i].writeProto(point);

            step.addMessage(9, point);

            result.addMessage(8, step);
        }

        for (int i = 0; i < agencies.length; i++)
            result.addMessage(12, agencies[i].buildQuery());

        for (int i = 0; i < notices.length; i++)
            result.addMessage(16, notices[i]);

        // Only icons that steps actually reference are embedded, and icons that are missing or
        // empty are skipped.
        if (cache != null) {
            Hashtable requestedIds = collectIconIds(result);

            MessageBuffer endpoint = new MessageBuffer(MessageSchema.ENDPOINT);
            endpoint.setInt(17, cache.version);
            for (Enumeration enm = requestedIds.keys(); enm.hasMoreElements();) {
                long id = (Long) enm.nextElement();
                byte[] icon = cache.getIconData(id);

                if (icon == null || icon.length == 0)
                    continue;

                MessageBuffer iconEntry = endpoint.newMessage(1);
                iconEntry.setLong(2, id);
                iconEntry.setBytes(3, icon);
                endpoint.addMessage(1, iconEntry);
            }

            result.setMessage(10, endpoint);
        }

        for (int i = 0; i < optionValues.length; i++)
            result.addMessage(14, optionValues[i]);

        request.setMessage(2, result);

        // Origin is written before destination. readFrom hands these back in order, and
        // parseStepsFrom takes entry 0 for origin and entry 1 for destination. Both endpoints must
        // be non-null here.
        request.addMessage(3, origin.toProto());
        request.addMessage(3, destination.toProto());

        if (!StringUtil.isEmpty(getText()))
            request.setString(1, getText());

        // The selected item is left out while stage is 3.
        if (stage != 3)
            request.setInt(5, selectedIndex);

        request.setInt(4, selectedTrip);

        // The encoded size goes first so that read() can take exactly that many bytes. Because of
        // the cast below, out must also be an OutputStream.
        out.writeInt(request.getSerializedSize());
        request.writeTo((OutputStream) out);
    }

    /** Collects the icon ids referenced by the steps. */
    private static Hashtable collectIconIds(MessageBuffer result) {
        Hashtable requestedIds = new Hashtable();

        for (int i = 0, itemCount = result.getCount(8); i < itemCount; i++) {
            MessageBuffer step = result.getMessageAt(8, i);
            for (int k = 0, max2 = step.getCount(9); k < max2; k++) {
                MessageBuffer point = step.getMessageAt(9, k);

                for (int j = 0, max = point.getCount(10); j < max; j++) {
                    MessageBuffer xstep = point.getMessageAt(10, j);

                    if (xstep.hasField(12)) {
                        // Key and value are the same Long, so the table acts as a set and
                        // duplicate ids collapse to one entry.
                        Long item = new Long(xstep.getLong(12));
                        requestedIds.put(item, item);
                    }
                }
            }
        }

        return requestedIds;
    }

    /**
     * Restores the state from a stored buffer.
     */
    public final boolean readFrom(MessageBuffer route) {
        MessageBuffer[] others = new MessageBuffer[route.getCount(3)];

        for (int i = 0; i < others.length; i++)
            others[i] = route.getMessageAt(3, i);

        if (route.hasField(1))
            setText(route.getString(1));

        savedPosition = (int) SearchResult.readLongOrNegative(route, 5);
        boolean result = parseStepsFrom(route.getMessage(2), others);

        // Field 1 holds seconds, and Date expects milliseconds. For example, 1,000,000 s becomes
        // 1,000,000,000 ms.
        if (askedTime != null)
            departureTime = new Date(askedTime.getLong(1) * 1000);

        // The active step is restored only after a successful parse. setActiveTrip also resets the
        // selected item to 0.
        if (result) {
            setActiveTrip((int) SearchResult.readLongOrNegative(route, 4));
        }

        return result;
    }

    /** Constructs persistable buffer. */
    public final MessageBuffer toSummaryProto() {
        MessageBuffer route = new MessageBuffer(MessageSchema.SUMMARY);

        if (cache != null) {
            // Persist icon cache *assignment* (not data) only
            route.setInt(2, cache.version);

            long[] array = cache.getIds();
            for (int i = 0; i < array.length; i++)
                route.addLong(3, array[i]);
        }

        MessageBuffer point = new MessageBuffer(null);
        point.addInt(16, 0);
        route.setMessage(1, point);

        return route;
    }

    /**
     * Builds the request for a step.
     *
     * @param mode
     *            travel mode
     * @return result
     */
    public final MessageBuffer toRequestProto(int mode) {
        MessageBuffer route = new MessageBuffer(MessageSchema.STEP_SUMMARY);

        route.addInt(1, mode);

        addPointTo(route, origin);
        addPointTo(route, destination);

        route.setInt(5, getMaxTrips());
        route.setInt(7, state);

        if (options != null)
            route.setMessage(9, options);

        route.addBoolean(11, true);

        for (int i = 0; i < optionValues.length; i++)
            route.addMessage(10, optionValues[i]);

        return route;
    }

    /**
     * Returns true.
     *
     * @return boolean true
     */
    public final boolean isEnabled() {
        return true;
    }

    /*
     * Constructs points between the given indices, or all if either is negative.
     */
    public final Bytes[] getPoints(int start, int end) {
        CellRecord instruction = getCurrentTrip();
        if (instruction == null)
            return null;

        // If either bound is negative, the step's own array is returned rather than a copy.
        if (start < 0 || end < 0)
            return instruction.routePoints;

        // Both bounds are mapped to array positions and then copied inclusively. Mapped bounds 3
        // and 5 give 3 points, so the mapped end must not be less than the mapped start.
        start = instruction.getLegPointIndex(start);
        end = instruction.getLegPointIndex(end);

        /*
         * Inclusive for both bounds.
         */
        Bytes[] all = new Bytes[end - start + 1];
        for (int i = start; i <= end; i++)
            all[i - start] = instruction.routePoints[i];

        return all;
    }

    /**
     * Parses steps.
     *
     * @param route
     *            body of result
     * @param points
     */
    public final boolean parseStepsFrom(MessageBuffer route, MessageBuffer[] points) {
        int id = 0;
        clearPending = true;

        // A ready route (state 1) takes the incremental path that updates step 0 only. Any other
        // state does a full parse that replaces steps, endpoints, agencies, options and step
        // records.
        if (!isReady()) {
            trips = null;
            tripCount = 0;

            unitType = route.getInt(13);

            // A result with no entries in field 2 counts as a successful parse with status 4 and
            // no steps.
            if (route.getCount(2) <= 0) {
                status = 4;
                return true;
            }

            travelMode = route.getIntAt(2, 0);
            selectedTrip = getInitialTrip();
            status = route.getInt(1);

            // Both legs count as present unless status is 3. The endpoint parsing below may
            // override this.
            hasStartLeg = status != 3;
            hasEndLeg = status != 3;

            if (route.hasField(3)) {
                askedTime = route.getMessage(3);
                askedTimeMode = SearchResult.readInt(route, 4);
            }

            label = route.getString(11);
            previousLeg = route.getMessage(6);
            nextLeg = route.getMessage(7);

            // Everything past this point is parsed only when exactly two endpoint entries are
            // present. With any other count the method still returns true, but steps stay null and
            // loaded is not set.
            if (route.getCount(5) == 2) {
                MessageBuffer start = route.getMessageAt(5, 0);
                MessageBuffer point = start.getMessageAt(7, 0);
                hasStartLeg = isValidPointType(start);
                if (hasStartLeg)
                    origin = points != null && points.length >= 1 ? Panel.fromStored(
                            points[0], point) : mergePoint(origin,
                            Panel.fromProto(point, start));
                originAlternates = parsePointList(start);
                // Endpoint mode 2 marks the start leg as present even when the point type is
                // neither 0 nor 1 and origin was not replaced.
                hasStartLeg |= start.getInt(6) == 2;

                MessageBuffer last = route.getMessageAt(5, 1);
                point = last.getMessageAt(7, 0);
                hasEndLeg = isValidPointType(last);
                if (hasEndLeg)
                    destination = points != null && points.length >= 2 ? Panel
                            .fromStored(points[1], point)
                            : mergePoint(destination, Panel.fromProto(point, last));
                destinationAlternates = parsePointList(last);
                hasEndLeg |= last.getInt(6) == 2;

                tripCount = route.getCount(8);

                // The step count is capped at getMaxTrips(). A capped route also gets status 4.
                if (tripCount > getMaxTrips()) {
                    tripCount = getMaxTrips();
                    status = 4;
                }

                trips = new CellRecord[tripCount];
                hasNote = true;
                id = 0;
                try {
                    while (id < tripCount) {
                        MessageBuffer entry = route.getMessageAt(8, id);
                        CellRecord step = new CellRecord(this, entry.getMessage(9));
                        if (!step.dirty)
                            step = null;
                        trips[id] = step;
                        if (step == null || StringUtil.isEmpty(step.serverAddress))
                            hasNote = false;
                        ++id;
                    }
                } catch (OutOfMemoryError e) {
                    // Keep the steps read so far
                    trips[tripCount = id] = null;
                    // tripCount was cut back to the number of steps fully built before memory ran
                    // out, so later loops over tripCount stop short of the unbuilt entries. If not
                    // even the first step was built, the route is marked with status 4.
                    if (tripCount == 0)
                        status = 4;
                }

                int agencyCount = route.getCount(12);
                agencies = new SessionCore[agencyCount];
                for (int j = 0; j < agencyCount; j++) {
                    MessageBuffer agency = route.getMessageAt(12, j);
                    agencies[j] = new SessionCore(this, agency.getString(1),
                            agency.getString(2), SearchResult.readString(
                                    agency, 3));
                }

                int noticeCount = route.getCount(16);
                notices = new MessageBuffer[noticeCount];
                for (int i = 0; i < noticeCount; i++)
                    notices[i] = route.getMessageAt(16, i);

                if (cache != null) {
                    MessageBuffer endpoint = route.getMessage(10);

                    if (endpoint != null) {
                        int version = endpoint.getInt(17);
                        cache.setVersion(version);
                    }

                    // The cache version from the response is applied before eviction, and eviction
                    // is told which icon ids the new steps reference.
                    Hashtable referenced = cache.evictUnused(collectIconIds(route));

                    if (endpoint != null) {
                        for (int i = 0; i < endpoint.getCount(1); i++) {
                            MessageBuffer xstep = endpoint.getMessageAt(1, i);

                            if (xstep == null)
                                continue;

                            long identity = xstep.getLong(2);

                            // Icons whose id is in the table returned by evictUnused are not
                            // stored again. All other embedded icons are written to the cache.
                            if (referenced != null
                                    && referenced.containsKey(new Long(identity)))
                                continue;

                            cache.store(xstep.getBytes(3), identity);
                        }
                    }
                }

                id = 0;
                int max = route.getCount(14);
                optionIds = new int[max];
                optionValues = new MessageBuffer[max];
                while (id < max) {
                    MessageBuffer option = route.getMessageAt(14, id);

                    optionIds[id] = option.getInt(1);
                    optionValues[id] = option;

                    id++;
                }

                loaded = true;

                return true;
            }
        } else {
            ready = false;

            // With no steps yet, a placeholder step is created, and the merge below is told it is
            // filling a fresh record.
            boolean buffered = (trips == null || trips.length == 0);

            if (buffered)
                trips = new CellRecord[] { new CellRecord(this, false) };

            // Step 0 is merged only when field 1 is 0 and at least one step is present. Otherwise
            // step 0 is reset.
            if (route.getInt(1) == 0 && route.getCount(8) > 0) {
                MessageBuffer entry = route.getMessageAt(8, 0);
                CellRecord.loadOptionsInto(trips[0], entry.getMessage(9), buffered);
            } else {
                CellRecord.setZoom(trips[0], 0);
            }

            loaded = true;
        }

        return true;
    }

    public final boolean readFrom(DataInput in) {
        boolean result = parseStepsFrom(SearchResult.readProto(MessageSchema.ROUTE, in),
                null);
        // The same result is returned either way, and only the log tag differs: "r" while not
        // ready, "T" once ready.
        long elapsed = System.currentTimeMillis() - createdAt;
        if (!isReady()) {
            Logger.log((short) 22, "r", new StringBuffer().append("").append(elapsed).toString());
            return result;
        }
        Logger.log((short) 22, "T", new StringBuffer().append("").append(elapsed).toString());
        return result;
    }

    public final boolean isTransit() {
        return travelMode == 1;
    }

    public final boolean isCompleted() {
        switch (status) {
        case 1:
        case 3:
        case 4:
        case 5:
        case 6:
            return true;
        }

        return false;
    }

    public final boolean isReady() {
        return state == 1;
    }

    public final boolean hasAlternates() {
        return originAlternates != null || destinationAlternates != null;
    }

    public final boolean isVisible() {
        return !isReady();
    }

    public final boolean isDriving() {
        return travelMode == 0;
    }

    /**
     * Whether directions include extra buffers.
     */
    public final boolean hasNotices() {
        return notices.length > 0;
    }

    public final boolean isFinalLeg() {
        return status == 3
                && !hasEndLeg;
    }

    public final boolean isStartlessRoute() {
        return status == 3
                && !hasStartLeg;
    }

    public final boolean hasHotkey() {
        return index != ActionTarget.noIndex;
    }

    public static boolean isNetworkAvailable() {
        return Platform.isOnline();
    }

    public final int size() {
        CellRecord instruction = getCurrentTrip();
        return instruction != null ? instruction.getRouteStepCount() : 0;
    }

    public final int getStepCount() {
        CellRecord instruction = getCurrentTrip();

        return instruction != null ? instruction.getStepLegCount() : 0;
    }

    public final int getAlertCount() {
        return agencies.length;
    }

    /**
     * Merges the trips of this reply to a type 6 request into the route it asked for: the earlier
     * ones before its trips, the later ones after, with the server's mark of that end.
     */
    public final void mergeFrom(ActionTarget target) {
        Route into = (Route) target;
        CellRecord[] all = new CellRecord[into.tripCount + tripCount];
        int at = direction < 0 ? 0 : into.tripCount;
        System.arraycopy(into.trips, 0, all, direction < 0 ? tripCount : 0, into.tripCount);
        if (tripCount > 0)
            System.arraycopy(trips, 0, all, at, tripCount);
        into.trips = all;
        into.tripCount = all.length;
        into.direction = tripCount > 0 ? at : -1;
        if (direction < 0)
            into.previousLeg = previousLeg;
        else
            into.nextLeg = nextLeg;
    }

    public final SessionCore getAlert(int i) {
        if (i >= 0 && i < agencies.length)
            return agencies[i];
        return null;
    }

    public final Element lookup(AppState appState) {
        // Bounds are checked here, but getCurrentTrip does no such check and needs selectedTrip to
        // index into trips.
        if (selectedTrip < 0 || selectedTrip >= trips.length)
            return null;

        CellRecord step = trips[selectedTrip];
        return appState.find(new Bytes[] { step.startPoint, step.endPoint },
                travelMode);
    }

    public final CellRecord getCurrentTrip() {
        // Returns null until steps are parsed.
        if (trips != null)
            return trips[selectedTrip];

        return null;
    }

    /**
     * Returns the marker character of a step: 'e' for the last one, 't'
     * otherwise.
     */
    public String getStepLabel(int stepIndex, IconCache icons) {
        return stepIndex != size() - 1 ? CharUtil.toText('t') : CharUtil.toText('e');
    }

    /**
     * Returns object describing specified step.
     *
     * @param i
     *            index
     * @return step
     */
    public final Describable getElementAt(int i) {
        return getCurrentTrip().getRouteStep(i);
    }

    public final CellRecord getStep(int i) {
        return getCurrentTrip().getStepLeg(i);
    }

    public final long getStepIconId(int i) {
        return getCurrentTrip().getStepIconId(i);
    }

    public final int getStepPointIndex(int i) {
        return getCurrentTrip().getStepPointIndex(i);
    }

    public final boolean isStepFlagged(int i) {
        return getCurrentTrip().isTypeTwo(i);
    }

    public final void collapseStep(int i) {
        getCurrentTrip().removeStep(i);
    }

    public final void expandStep(int i) {
        getCurrentTrip().expandStep(i);
    }

    public final Describable current() {
        return getElementAt(selectedIndex);
    }

    public final void saveEndpoints() {
        savedOrigin = origin;
        savedDestination = destination;
    }

    public final void restoreEndpoints() {
        origin = savedOrigin;
        destination = savedDestination;
    }

    public final Bytes[] getCurrentSegments() {
        return getCurrentTrip().legEnds;
    }

    public final boolean hasCurrentTripTime() {
        return getCurrentTrip().needsRefresh;
    }

    public final boolean hasCurrentTripDistance() {
        return getCurrentTrip().isRemoteUrl;
    }

    public final int getCurrentTripTime() {
        return getCurrentTrip().openCount;
    }

    public final int getCurrentTripDistance() {
        return getCurrentTrip().missedCount;
    }

    public final MessageBuffer getCurrentTripRecord() {
        return getCurrentTrip().routeOptions;
    }

    public final String buildDescription() {
        StringBuffer desc = new StringBuffer();

        String description = TimeFormat.toText(getCurrentTripRecord());
        String note = TimeFormat.toText(getCurrentTrip().protoData);

        // The combined text is built only when both parts are non-empty.
        String text = !StringUtil.isEmpty(description)
                && !StringUtil.isEmpty(note) ? StringUtil.format(nameSeparatorPattern,
                description, note) : "";

        if (hasCurrentTripDistance()) {
            String distance = TimeFormat.formatDistance(getCurrentTripDistance());
            if (!StringUtil.isEmpty(text))
                desc.append(StringUtil.format(nameDetailPattern, text, distance));
            else
                desc.append(distance);
        }

        // The duration is shown only when nothing else was added.
        if (desc.length() == 0 && getCurrentTripTime() > 0)
            desc.append(TimeFormat.formatDuration(getCurrentTripTime()));

        // hasNote is set only when every parsed step carried a note.
        if (hasNote) {
            if (desc.length() > 0)
                desc.append(" ");
            desc.append(getCurrentTrip().serverAddress);
        }

        return desc.toString();
    }

    public final byte readByte() {
        return stage;
    }

    public final Panel getFrom() {
        return origin;
    }

    public final Panel getTo() {
        return destination;
    }

    public final int position() {
        return selectedIndex;
    }

    public final void markLoaded() {
        loaded = true;
    }

    public final void markUnloaded() {
        loaded = false;
    }

    /**
     * Sets state.
     */
    public final void markReady() {
        state = 1;

        ready = true;
    }

    public final void setActiveTrip(int step) {
        selectedTrip = step;
        selectedIndex = 0;
    }

    public final void writeByte(byte index) {
        this.stage = index;
    }

    public final int getIndexAt(int index) {
        return index;
    }

    public final int getKind() {
        return 28;
    }

    public final void setRootPanel(Panel panel) {
        this.origin = panel;
    }

    public final void setActivePanel(Panel panel) {
        this.destination = panel;
    }

    public static int setPointFormat(Route d, int format) {
        return d.pointFormat = format;
    }

    public static int setSelectedIndex(Route d, int selectedIndex) {
        return d.selectedIndex = selectedIndex;
    }

    public static Panel getDestination(Route d) {
        return d.destination;
    }

    public static int getPointFormat(Route current) {
        return current.pointFormat;
    }

    public final int getUniqueId() {
        // The id varies with the selected step. Serial 5 with step 2 gives 7.
        return serialId + this.selectedTrip;
    }

    public final MessageBuffer getNotice(int id) {
        return notices[id];
    }

    public final MessageBuffer getPayload() {
        return options;
    }

    public final Bytes[] getAllPoints() {
        return getPoints(-1, -1);
    }

    public final CanvasPainter toRequest() {
        return new CanvasPainter(origin, destination, options);
    }

    public static String getMapPointName() {
        return mapPointName;
    }

    public static String getMyLocationName() {
        return myLocationName;
    }

    public static Panel[] parsePointList(MessageBuffer route) {
        int mode = route.getInt(6);
        int stopCount = route.getCount(7);
        Panel[] points = null;

        // Only modes 1 and 2 carry an alternates list.
        if (mode == 2
                || mode == 1) {
            points = new Panel[stopCount];
            for (int i = 0; i < points.length; i++)
                points[i] = Panel.fromProto(route.getMessageAt(7, i), route);

            // Lists of zero or one point become null, so hasAlternates is true only when an
            // endpoint has two or more points.
            if (points.length <= 1)
                points = null;
        }

        return points;
    }

    private static boolean isValidPointType(MessageBuffer start) {
        int type = start.getInt(6);

        // Only types 0 and 1 let the parsed point replace the endpoint.
        return type == 0
                || type == 1;
    }

    public static int countPoints(MessageBuffer leg) {
        byte[] points = leg.getBytes(9);
        // Four bytes make up one unit, plus one. For example, 12 bytes give 4, and a missing field
        // gives 1.
        return points != null ? points.length / 4 + 1 : 1;
    }
}
