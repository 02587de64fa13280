package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** models a persistable input/output stream capable attribute */
public interface Persistable {

	/** writes this Persistable to the specified output stream
	  @throws IOException on i/o errors
	  */
	public void write(DataOutputStream out) throws IOException;

	/** reads this Persistable from the specified input stream */
	public void read(DataInputStream in) throws IOException;

}
