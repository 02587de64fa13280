/*
 * Works out how long a deadline has left, measured against the value from clock.getLockoutState(),
 * with an optional cap on age since creation.
 */
package unnamed;

public class Deadline
{
  public final long expireTime;
  public final long maxAge;
  public final SecurityManager clock;

  public Deadline(SecurityManager sm, long expireTime, long maxAge) {
    this.clock = sm;
    this.expireTime = expireTime;
    this.maxAge = maxAge;
  }

  /**
   * Returns 0 when expireTime is reached or when maxAge is nonzero, createdTime is positive and
   * more than maxAge ms have passed; e.g. maxAge 60000 with a task created 90000 ms ago gives 0.
   */
  public long getRemainingTime(long createdTime) {
    long timeRemaining = this.expireTime - this.clock.getLockoutState();
    if (timeRemaining <= 0)
      return 0;

    if ((this.maxAge != 0) && (createdTime > 0)) {
      long age = System.currentTimeMillis() - createdTime;
      if (age > this.maxAge) {
        return 0;
      }
    }
    return timeRemaining;
  }
}
