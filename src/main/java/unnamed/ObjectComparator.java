package unnamed;

/**
 * Small interface to define the comparison of two objects
 *
 */
public interface ObjectComparator
{
	/**
	 * Compares two objects in the manner of Comparator.compare().
	 *
	 * @param obj0
	 * @param obj1
	 *
	 * @return i
	 * 			i is less than 0 if obj0 is less than ob1, i is greater than 0 if obj0
	 * 			is greater than obj1, and i is equal to 0 if obj0 is equal to obj1.
	 */
	public int compare(Object obj0, Object obj1);
}
