package unnamed;

/** A collection's stored meta data could not be opened. */
public class MetaDataException extends Exception {

    public MetaDataException(String message) {
        super(message);
    }
}
