package unnamed;

/**
 * Marks a class whose instances paint (CanvasPainter).
 */
public interface Paintable {
}
