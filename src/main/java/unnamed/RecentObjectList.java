/*
 * Bounded list of recently used Panel entries, newest last, held in the inherited items vector and
 * capped at maxSize. forName returns the list already found for a key or a new one holding up to
 * 20 entries. Changes call ensureLoaded first and persist after an actual change. writeTo and
 * readFrom encode the list as a length-prefixed message with one nested entry per panel.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RecentObjectList extends ObjectList {
    public final String getEntry(int index) {
        Panel endpoint = (Panel) items.elementAt(index);
        return DirectionsWizard.toDisplayString(endpoint);
    }

    private RecentObjectList(String name, int maxSize) {
        super(name, maxSize);
    }

    public final Panel get(int index) {
        // Out-of-range indices give null rather than throwing.
        if (index >= 0 && index < items.size()) {
            return (Panel) items.elementAt(index);
        }
        return null;
    }

    public static RecentObjectList forName(String key) {
        RecentObjectList list = (RecentObjectList) find(key);
        if (list == null) {
            return new RecentObjectList(key, 20);
        }
        return list;
    }

    public final void removeEntry(Panel entry) {
        ensureLoaded();
        if (items.removeElement(entry)) {
            persist();
        }
    }

    public final boolean addEntry(Panel entry) {
        if (entry != null) {
            ensureLoaded();
            // Adding the entry that is already newest changes nothing and skips persist, yet still
            // returns true.
            if (items.size() <= 0 || !items.lastElement().equals(entry)) {
                // A repeat moves to the end, so adding A to [A, B, C] gives [B, C, A]; when the
                // list is full and there is no repeat, the oldest entry at index 0 is dropped
                // first.
                items.removeElement(entry);
                if (items.size() >= maxSize) {
                    items.removeElementAt(0);
                }
                items.addElement(entry);
                persist();
            }

            return true;
        }
        return false;
    }

    public final void writeTo(DataOutputStream out) throws IOException {
        MessageBuffer buffer = new MessageBuffer(MessageSchema.ENTRY_SCHEMA);
        for (int i = 0; i < getCount(); ++i) {
            // Field 1 repeats once per entry; inside it, field 2 holds the panel and field 3 its
            // name.
            MessageBuffer element = buffer.newMessage(1);
            Panel endpoint = (Panel) items.elementAt(i);
            element.setMessage(2, CellRecord.panelToProto(endpoint));
            element.setString(3, endpoint.name);
            buffer.addMessage(1, element);
        }

        // The byte length is written first so readFrom knows how much to consume.
        out.writeInt(buffer.getSerializedSize());
        buffer.writeTo(out);
    }

    public final void readFrom(DataInputStream in) throws IOException {
        int length = in.readInt();
        MessageBuffer buffer = new MessageBuffer(MessageSchema.ENTRY_SCHEMA);
        buffer.readFrom(in, length);
        int count = buffer.getCount(1);
        // Cleared only after a successful decode, so a read failure leaves the old items in
        // place.
        items.removeAllElements();
        for (int i = 0; i < count; ++i) {
            MessageBuffer node = buffer.getMessageAt(1, i);
            // Panels are rebuilt from the stored name and message in saved order, so the newest
            // stays last.
            Panel endpoint = Panel.create(node.getString(3), node.getMessage(2));
            items.addElement(endpoint);
        }
    }
}
