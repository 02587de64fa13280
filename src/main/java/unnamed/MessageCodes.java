/*
 * Defines numbered message codes 1 to 21 as Integer objects and maps each one to a name in a
 * static Hashtable filled during class initialisation. Some codes are public final constants; the
 * others are private. Hashtable matches keys with equals and hashCode, so a lookup with any
 * Integer of the same value finds the same name. Names are not unique: codes 11 and 13 carry the
 * same text.
 */
package unnamed;

import java.util.Hashtable;

public final class MessageCodes {
   /**
    * Keyed by the Integer codes below, with their names as values; entries are added only in the
    * static block.
    */
   private static final Hashtable messageNames = new Hashtable();
   /**
    * Codes 1 and 2 are set by field initialisers, which run before the static block in textual
    * order, so they are already non-null when the block registers them.
    */
   private static Integer messageList = new Integer(1);
   private static Integer messageViewer = new Integer(2);
   public static final Integer errorHttp5xx;
   private static Integer waitingForNetwork;
   public static final Integer http401;
   public static final Integer http403;
   public static final Integer getOptionsError;
   public static final Integer largeContactDeletions;
   public static final Integer largeCalendarDeletions;
   public static final Integer duplicateAddressException;
   public static final Integer resettingCollection;
   public static final Integer resettingEmailCollection;
   public static final Integer resettingCollectionAlt;
   public static final Integer resetCalendarCollection;
   public static final Integer noAccessToServer;
   public static final Integer serverInvalidSyncKeyCon;
   public static final Integer serverInvalidSyncKeyCal;
   public static final Integer serverInvalidSyncKeyEmail;
   private static Integer synchronizeMeetingAttendees;
   private static Integer licenseExpired;
   private static Integer trialExpired;

   static {
      errorHttp5xx = new Integer(3);
      waitingForNetwork = new Integer(4);
      http401 = new Integer(5);
      http403 = new Integer(6);
      getOptionsError = new Integer(7);
      largeContactDeletions = new Integer(8);
      largeCalendarDeletions = new Integer(9);
      duplicateAddressException = new Integer(10);
      resettingCollection = new Integer(11);
      resettingEmailCollection = new Integer(12);
      resettingCollectionAlt = new Integer(13);
      resetCalendarCollection = new Integer(14);
      noAccessToServer = new Integer(15);
      serverInvalidSyncKeyCon = new Integer(16);
      serverInvalidSyncKeyCal = new Integer(17);
      serverInvalidSyncKeyEmail = new Integer(18);
      synchronizeMeetingAttendees = new Integer(19);
      licenseExpired = new Integer(20);
      trialExpired = new Integer(21);
      // Registration order does not matter for lookups, but each code number must be unique or a
      // later put replaces the earlier name.
      MessageCodes.messageNames.put(MessageCodes.messageList, "MessageList");
      MessageCodes.messageNames.put(MessageCodes.messageViewer, "MessageViewer");
      MessageCodes.messageNames.put(errorHttp5xx, "ErrorHttp5XX");
      MessageCodes.messageNames.put(MessageCodes.waitingForNetwork, "WaitingForNetwork");
      MessageCodes.messageNames.put(http401, "HTTP_401");
      MessageCodes.messageNames.put(http403, "HTTP_403");
      MessageCodes.messageNames.put(getOptionsError, "GetOptions_Error");
      MessageCodes.messageNames.put(largeContactDeletions, "Large_Contact_Deletions");
      MessageCodes.messageNames.put(largeCalendarDeletions, "Large_Calendar_Deletions");
      MessageCodes.messageNames.put(duplicateAddressException, "Duplicate_address_exception");
      MessageCodes.messageNames.put(resettingCollection, "Resetting the Collection");
      MessageCodes.messageNames.put(resettingEmailCollection, "Resetting the Email Collection");
      // Code 13 shares its text with code 11, so the name alone does not tell the two apart.
      MessageCodes.messageNames.put(resettingCollectionAlt, "Resetting the Collection");
      MessageCodes.messageNames.put(resetCalendarCollection, "Reset Calendar Collection");
      MessageCodes.messageNames.put(noAccessToServer, "No Access to Server");
      MessageCodes.messageNames.put(serverInvalidSyncKeyCon, "Server_invalid_sync_key_con");
      MessageCodes.messageNames.put(serverInvalidSyncKeyCal, "Server_invalid_sync_key_cal");
      MessageCodes.messageNames.put(serverInvalidSyncKeyEmail, "Server_invalid_sync_key_email");
      MessageCodes.messageNames.put(synchronizeMeetingAttendees, "SynchronizeMeetingAttendees");
      MessageCodes.messageNames.put(licenseExpired, "License_Expired");
      MessageCodes.messageNames.put(trialExpired, "Trial Expired");
   }
}
