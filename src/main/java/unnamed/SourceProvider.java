/*
 * Supplies a CellInfo through one getter.
 */
package unnamed;

public interface SourceProvider {

	CellInfo getSource();

}
