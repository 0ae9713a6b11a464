package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RecentObjectList extends ObjectList {
    public final String formatEntry(int index) {
        Panel panel = (Panel) entries.elementAt(index);
        String text = DirectionsWizard.toDisplayString(panel);
        return text;
    }

    /**
     * Instances come only through forName, which reuses a recalled list or creates one capped at
     * 20.
     */
    private RecentObjectList(String name, int maxSize) {
        super(name, maxSize);
    }

    public final Panel getEntry(int index) {
        if (index >= 0 && index < entries.size()) {
            return (Panel) entries.elementAt(index);
        }
        return null;
    }

    public static RecentObjectList forName(String key) {
        RecentObjectList list = (RecentObjectList) recall(key);
        if (list == null) {
            return new RecentObjectList(key, 20);
        }
        return list;
    }

    public final void removeEntry(Panel entry) {
        beginChange();
        if (entries.removeElement(entry)) {
            persist();
        }
    }

    public final boolean addEntry(Panel entry) {
        if (entry != null) {
            beginChange();
            // Re-adding the current last entry does nothing; otherwise an older duplicate is
            // removed, the oldest entry is evicted at the cap, and the new one appended.
            if (entries.size() <= 0 || !entries.lastElement().equals(entry)) {
                entries.removeElement(entry);
                if (entries.size() >= maxSize) {
                    entries.removeElementAt(0);
                }
                entries.addElement(entry);
                persist();
            }

            // Returns true for any non-null entry, even when nothing changed.
            return true;
        }
        return false;
    }

    public final void save(DataOutputStream out) throws IOException {
        MessageBuffer buffer = new MessageBuffer(MessageSchema.ENTRY_SCHEMA);
        for (int i = 0; i < count(); ++i) {
            MessageBuffer element = buffer.addSub(1);
            Panel panel = (Panel) entries.elementAt(i);
            element.setField(2, CellRecord.fromPanel(panel));
            element.setField(3, panel.getName());
            buffer.put(1, element);
        }

        // A length prefix precedes the message so load can read exactly that many bytes.
        int totalLength = buffer.encodedLength();
        out.writeInt(totalLength);
        buffer.writeTo(out);
    }

    public final void load(DataInputStream in) throws IOException {
        int length = in.readInt();
        MessageBuffer buffer = new MessageBuffer(MessageSchema.ENTRY_SCHEMA);
        buffer.readFrom(in, length);
        int count = buffer.count(1);
        // Cleared only after a successful decode, so a read failure leaves the old entries in
        // place.
        entries.removeAllElements();
        for (int i = 0; i < count; ++i) {
            MessageBuffer node = buffer.get(1, i);
            Panel panel = Panel.create(node.getField(3), node.getField(2));
            entries.addElement(panel);
        }
    }
}
