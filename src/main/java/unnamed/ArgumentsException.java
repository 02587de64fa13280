package unnamed;

/**
 * carries an array of argument objects
 */
public final class ArgumentsException extends Exception
{
    /** the arguments */
    public Object[] args = null;

    public ArgumentsException(Object[] args)
    {
        // The array is kept by reference, not copied.
        this.args = args;
    }
}
