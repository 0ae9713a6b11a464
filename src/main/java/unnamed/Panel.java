package unnamed;

/**
 * An endpoint of a route, as the wizard, the recent-places list and the route request hold it.
 * Types: 1 my location, 2 a point picked on the map, 3 typed text, 4 a favourite, 5 a place.
 */
public final class Panel {
    public final int type;

    /** Text as typed or as a link carried it; the server matches it when there is no point. */
    public final String text;

    public final String name;

    public final String address;

    /** Extra line shown under the arrival step. */
    public final String description;

    public final Bytes point;

    private Panel(int type, String text, String name, String address, String description, Bytes point) {
        this.type = type;
        this.text = text;
        this.name = name;
        this.address = address;
        this.description = description;
        this.point = point;
    }

    /** Typed text, or a named place when a point is known. */
    public static Panel of(String text, Bytes point) {
        // With a point the panel is a place (5); without one it is typed text (3). The text also
        // serves as the name.
        return new Panel(point == null ? 3 : 5, text, text, null, null, point);
    }

    public static Panel myLocation(Bytes point) {
        return new Panel(1, null, null, null, null, point);
    }

    public static Panel at(Bytes point) {
        return new Panel(2, null, null, null, null, point);
    }

    public static Panel forResult(SearchResult result) {
        String name = result.getName();
        if (StringUtil.isEmpty(name))
            name = result.getBestLabel();
        return new Panel(5, null, name, result.getAddress(), null, result.getPoint());
    }

    /** A place from a link: its text, point, address, name and extra line. */
    public static Panel create(String text, Bytes point, String address, String name, String description) {
        return new Panel(5, text, name, address, description, point);
    }

    /** Reads back what {@link #toProto()} wrote, with the name kept beside it. */
    public static Panel create(String name, MessageBuffer location) {
        Bytes point = location != null ? CellRecord.pointFromOptional(location.getMessage(2)) : null;
        String address = location != null ? location.getString(3) : null;
        // Without a point the name becomes editable text (type 3). With a point the text stays
        // null.
        return new Panel(point == null ? 3 : 5, point == null ? name : null, name, address, null, point);
    }

    /** An endpoint stored with a saved route, its point taken from the server's answer when missing. */
    public static Panel fromStored(MessageBuffer stored, MessageBuffer point) {
        Panel endpoint = create(stored.getString(1), stored);
        // When the stored endpoint has no point, the server's location replaces it entirely,
        // including its name.
        if (endpoint.point == null && point != null)
            return fromProto(point, null);
        return endpoint;
    }

    /** An endpoint as the server resolved it (a location message of an endpoint list). */
    public static Panel fromProto(MessageBuffer location, MessageBuffer endpoint) {
        return new Panel(5, null, location.getString(1), location.getString(3), null,
                CellRecord.pointFromOptional(location.getMessage(2)));
    }

    public static Panel withNames(Panel primary, String name, String description) {
        // Keeps the type, text, address and point, and replaces only the name and description.
        return new Panel(primary.type, primary.text, name, primary.address, description, primary.point);
    }

    public MessageBuffer toProto() {
        return CellRecord.panelToProto(this);
    }

    public boolean hasLocation() {
        return point != null;
    }

    public boolean isEmpty() {
        // A panel is empty only when it has no point, no text and no name.
        return point == null && StringUtil.isEmpty(text) && StringUtil.isEmpty(name);
    }

    public boolean isEditable() {
        return type == 3;
    }

    public boolean isMyLocation() {
        return type == 1;
    }

    /** Shown as the map-point name (string 188). */
    public boolean usesMapPointName() {
        return type == 2;
    }

    /** Shown as the my-location name (string 297). */
    public boolean usesMyLocationName() {
        return type == 1;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Panel))
            return false;
        Panel p = (Panel) o;
        // Address and description are left out, so two panels that differ only in those are equal.
        return type == p.type && same(text, p.text) && same(name, p.name)
                && (point == null ? p.point == null : point.equals(p.point));
    }

    public int hashCode() {
        // Uses only fields that equals compares, so equal panels hash alike. Leaving the name out
        // only causes more collisions.
        return type + (text != null ? text.hashCode() : 0) + (point != null ? point.hashCode() : 0);
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
