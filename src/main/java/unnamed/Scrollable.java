package unnamed;

/**
 * The model of the contact screen: sources (agencies with a phone and a web page) and entries
 * (the steps that name one of them).
 */
public interface Scrollable {
    /**
     * Alerts are indexed 0 to getAlertCount() - 1, and steps likewise.
     */
    int getAlertCount();

    SessionCore getAlert(int index);

    int getStepCount();

    CellRecord getStep(int index);
}
