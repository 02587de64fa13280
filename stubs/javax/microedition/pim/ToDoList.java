// Stand-in for the JSR-75 PIM API (javax.microedition.pim), written from the project's callers.
// The project only tests for it with instanceof; PIM.getInstance() never returns one.
package javax.microedition.pim;

public interface ToDoList extends PIMList {
}
