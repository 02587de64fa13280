package unnamed;

/**
 * Used internally to Log, only.  Do not use this class.
 */
final class MethodStack
extends BoundedStack
{
}
