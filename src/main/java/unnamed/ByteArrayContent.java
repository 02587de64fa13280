/*
 * Hands the byte array given at construction to each Content it creates.
 */
package unnamed;

final class ByteArrayContent extends ContentSource {
   private byte[] data = null;

   public ByteArrayContent(byte[] src) {
      this.data = src;
   }

   public final Content createContent() {
      return new Content(this.data);
   }
}
