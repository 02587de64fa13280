/*
 * Holds one CryptoParameters reference, set at construction, in a public field.
 */
package unnamed;

public class ParametersHolder
{
    public CryptoParameters parameters;
	public ParametersHolder(CryptoParameters params, int context){
		this.parameters = params;
	}
}
