/*
 * Declares a comparable, joinable key fragment with string, byte-array and copy views.
 */
package unnamed;

public interface Fragment
{
	String asString();

	int compareTo(Fragment other);

	Fragment concat(Fragment other);

	byte[] toBytes();

	int length();

	Object copy();
}
