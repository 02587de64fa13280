/*
 * Holds a left fragment, a right fragment, an optional third fragment and an int weight. It can
 * report the combined size of right and third, and can make a deep copy through Fragment.copy.
 */
package unnamed;

public class Rope
{
	public Fragment left;
	public Fragment right;
	public Fragment third;
	public int weight;

	public Fragment getRight()
	{
		return this.right;
	}

	public Fragment getThird()
	{
		return this.third;
	}

	public Fragment getLeft()
	{
		return this.left;
	}

	public int getWeight()
	{
		return this.weight;
	}

	public void setRight(Fragment right)
	{
		this.right = right;
	}

	public void setThird(Fragment third)
	{
		this.third = third;
	}

	public void setLeft(Fragment left)
	{
		this.left = left;
	}

	public void setWeight(int weight)
	{
		this.weight = weight;
	}

	/**
	 * Left is not counted: with right of length 5 and third of length 3 the size is 8, and with
	 * third null it is 5.
	 */
	public int size()
	{
		return this.third == null ? this.right.length() : this.right.length() + this.third.length();
	}

	public Object copy()
	{
		Fragment copy1 = (Fragment) this.left.copy();
		Fragment copy2 = (Fragment) this.right.copy();
		Fragment copy3;
		if (this.third == null)
		{
			copy3 = null;
		}
		else
		{
			copy3 = (Fragment) this.third.copy();
		}

		Rope rope;
		if (copy3 == null)
		{
			rope = new Rope(copy1, copy2, this.weight);
		}
		else
		{
			rope = new Rope(copy1, copy2, copy3);
		}

		// Needed because the three-fragment constructor leaves weight at 0; without this line a
		// copy with a third fragment would lose its weight.
		rope.weight = this.weight;
		return rope;
	}

	public Rope(Fragment left, Fragment right, int weight)
	{
		this.left = left;
		this.right = right;
		this.weight = weight;
	}

	public Rope(Fragment left, Fragment right, Fragment third)
	{
		this.left = left;
		this.right = right;
		this.third = third;
	}
}
