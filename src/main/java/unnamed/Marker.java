package unnamed;

/**
 * A leaf of the vector drawing tree that draws something of its own (MapNode.hasRenderable).
 */
public class Marker extends MapNode {
}
