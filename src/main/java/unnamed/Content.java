package unnamed;

/** Bytes handed out by a ContentSource. */
final class Content {
   final byte[] data;

   Content(byte[] data) {
      this.data = data;
   }
}
