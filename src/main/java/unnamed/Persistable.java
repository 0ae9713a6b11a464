package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An item that can save itself to a data stream and load itself back.
 */
public interface Persistable {
	boolean isVisible();
	boolean isEnabled();
	int getKind();
	
	void writeTo( final DataOutput dataOutput )
	                throws IOException;
	
	/**
	 * The result tells the caller whether the read succeeded.
	 */
	boolean readFrom( final DataInput dataInput )
	                throws IOException;
}
