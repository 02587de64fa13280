package unnamed;

/**
 * Thrown by the event queue's callSerially().
 */
public final class SerialCallException extends Exception { }
