package unnamed;

import java.io.IOException;

/**
 * Runs one ItemOperations request (a fetch of an item or an attachment) written and read by the
 * given operation.
 */
public final class ItemOperationsCommand extends Command2 {
    private final Command3 operation;

    public ItemOperationsCommand(Command3 operation) {
        this.operation = operation;
    }

    public final String getCommandName() {
        return "ItemOperations";
    }

    /**
     * Request body and response parsing are both delegated, so this one class serves every
     * operation kind.
     */
    protected final void writeRequest(WbxmlWriter writer) throws IOException {
        operation.writeRequest(writer);
    }

    protected final void parseResponse(WbxmlParser parser) {
        operation.parseResponse(parser);
    }
}
