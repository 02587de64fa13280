/*
 * An exception that carries a message and an int array of error codes, built from either a single
 * code or an array.
 */
package unnamed;

/**
 * carries one or more error codes
 */
public final class ErrorCodesException extends Exception
{
    /** the array of error codes */
    public int[] errorCodes = null;

    public ErrorCodesException(String message, int errorCode)
    {
        super(message);
        this.errorCodes = new int[1];
        this.errorCodes[0] = errorCode;
    }

    public ErrorCodesException(String message, int[] errorCodes)
    {
        super(message);
        // Copies the array element by element, so later edits to the caller's array leave it
        // unchanged; a null array fails here.
        this.errorCodes = new int[errorCodes.length];
        for (int i = 0; i < errorCodes.length; i++)
        {
            this.errorCodes[i] = errorCodes[i];
        }
    }
}
