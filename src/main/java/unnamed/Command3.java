package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base for commands that write a request through WbxmlWriter, parse an XML reply and may read a
 * raw trailing body.
 */
public abstract class Command3 
{
	protected String name;
	
	public abstract void parseResponse(WbxmlParser parser);

	public abstract void writeRequest(WbxmlWriter reader) throws IOException;

	public abstract void readResponse(InputStream instr, int length) throws IOException;
	
	/**
	 * Defaults to true; subclasses may override.
	 */
	public boolean isPersistent()
	{
		return true;
	}
	
	public Object getResult()
	{
		return null;
	}
	
	public final String getName()
	{
		return name;
	}
}
