package unnamed;

import java.io.InputStream;

/** a source that may be used to fetch a resource by its name.
  */
public interface ResourceSource {

	/** gets an input stream that contains the data for the specified resource identified
	  by resourceName
	  @param resourceName the name of the resource
	  */
	public InputStream getResourceAsStream(String resourceName);

}
