package unnamed;

/**
 * Checks whether a path within the filesystem may be accessed.
 */

public final class FileConnectionAccessChecker extends ServerConnector
{
  /**
   * Verifies that the given path may be accessed.
   *
   * @param   serverType         the path the checked path must match; ignored if blank.
   *
   * @param   protectedRoot      the path to check.
   *
   * @param   checkMemoryCard    if true, paths on the memory card are refused.
   *
   * @throws  FlagException      if the path is refused.
   */
  public final void connect(final String serverType,
                            String protectedRoot,
                            final boolean checkMemoryCard) throws FlagException {
    // Refuses a path when it lies on the memory card (bit 1), when it differs from the required
    // path (bit 2), or both (3).
    final String urlPath = StringUtil.normalizePath(protectedRoot);
    int errcode = 0;
    final String memoueyCard = System.getProperty("fileconn.dir.memorycard");

    if (checkMemoryCard) {
      // A prefix test, so the memory card root itself and anything below it match.
      if (urlPath.startsWith(memoueyCard)) {
        errcode = errcode | 1;
      }
    }

    // With a blank required path only the memory card rule applies.
    if (StringUtil3.isWhitespaceOnly(serverType) == false) {
      protectedRoot = StringUtil.normalizePath(serverType);
      if (urlPath.equals(protectedRoot) == false) {
        errcode |= 2;
      }
    }

    // Zero falls through and the path is accepted.
    switch (errcode) {
    case 1:
      throw new FlagException(Translations.getString(9), errcode);
    case 2:
      throw new FlagException(Translations.getString(10), errcode);
    case 3:
      throw new FlagException(Translations.getString(11), errcode);
    }
  }
}
