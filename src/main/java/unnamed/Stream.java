/*
 * Declares an indexed sequence of Describable elements with a movable position and single-byte
 * read and write.
 */
package unnamed;

public interface Stream {
    int getIndexAt(int index);

    Describable getElementAt(int index);

    int size();

    Describable current();

    void setPosition(int pos);

    int position();

    byte readByte();

    void writeByte(byte b);
}
