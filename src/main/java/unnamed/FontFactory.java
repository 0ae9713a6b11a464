package unnamed;

/**
 * Makes text renderers from a size kind (1 small, 2 medium, 3 large), weight, slant and ARGB
 * colour; with colour false the renderer draws in the painter's current colour.
 */
public interface FontFactory {
    /**
     * size is 1 to 3; argb carries alpha and is unused when colored is false.
     */
    TextRenderer createTextRenderer(int size, boolean bold, boolean italic, int argb, boolean colored);
}
