package unnamed;

/**
 * The model of the contact screen: sources (agencies with a phone and a web page) and entries
 * (the steps that name one of them).
 */
public interface Scrollable {
    int getSourceCount();

    ObfuscatedSessionCore getSource(int index);

    int getEntryCount();

    CellRecord getEntry(int index);
}
