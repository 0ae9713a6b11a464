package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A request AppState sends to the server: it writes itself into the envelope and reads its reply.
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
