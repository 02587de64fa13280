/*
 * Implements Persistable with read and write methods that touch no stream; subclasses override
 * them to store their state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class StateRecord
  implements Persistable
{
  public void read(DataInputStream in)
    throws IOException
  {
  }

  public void write(DataOutputStream out)
    throws IOException
  {
  }
}
