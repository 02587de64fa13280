/*
 * A DeflateState whose no-argument constructor passes 65536 to its superclass.
 */
package unnamed;

final class ByteWindow extends DeflateState
{
    
    public ByteWindow() {
        super(65536);
    }
}
