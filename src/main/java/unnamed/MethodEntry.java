/*
 * Holds one traced call: its class and method names and its start time in milliseconds, or zero.
 */
package unnamed;

final class MethodEntry {
    public String className;
    public String methodName;
    public long startTime;

    public MethodEntry(String className, String methodName, long startTime) {
        this.className = className;
        this.methodName = methodName;
        this.startTime = startTime;
    }
}
