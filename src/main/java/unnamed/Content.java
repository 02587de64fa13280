package unnamed;

/** Bytes handed out by a ContentSource; nothing reads them. */
final class Content {
   /**
    * The data is not kept, so an instance carries no bytes.
    */
   Content(byte[] data) {
   }
}
