/*
 * Maps protocol levels to version names and checks command names against comma-delimited lists.
 * Level 1 uses only the base list; level 2 and above also accept Settings and ItemOperations.
 */
package unnamed;

/**
 * ActiveSync protocol levels (1 = 2.5, 2 = 12.0, 3 = 12.1) and the commands each level knows.
 */
public final class ProtocolUtil {
    private static final String[] VERSIONS = { "2.5", "12.0", "12.1" };

    private static final String COMMANDS_25 = ",Sync,SendMail,SmartForward,SmartReply,GetAttachment,GetHierarchy,CreateCollection,DeleteCollection,MoveCollection,FolderSync,FolderCreate,FolderDelete,FolderUpdate,MoveItems,GetItemEstimate,MeetingResponse,ResolveRecipients,ValidateCert,Provision,Search,Ping,";

    private static final String COMMANDS_12 = "Settings,ItemOperations,";

    public static String getVersionName(int protocolVersion) {
        // Levels start at 1, so level 1 reads index 0; a level of 0 or above 3 throws
        // ArrayIndexOutOfBoundsException.
        return VERSIONS[protocolVersion - 1];
    }

    /** Whether the command exists at the given protocol level. */
    public static boolean isSupportedCommand(String command, int protocolVersion) {
        // Wrapping the name in commas matches whole entries only, so ",Sync," is found but "Syn"
        // is not. COMMANDS_12 has no leading comma, so one is added before the search.
        String name = command.trim() + ",";
        return COMMANDS_25.indexOf("," + name) != -1
                || (protocolVersion >= 2 && ("," + COMMANDS_12).indexOf("," + name) != -1);
    }
}
