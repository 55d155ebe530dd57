/*
 * Lehmer generator, multiplier 16807 modulo 2^31−1, splitting the seed into 16-bit halves; a zero
 * seed becomes 1 because zero maps to itself.
 */
package unnamed;

public class RandomGenerator
{
	private long seed;

	RandomGenerator()
	{
		this.setSeed(6077);
	}

	public final void setSeed(long seed)
	{
		if (seed == 0)
			seed = 1;
		this.seed = seed;
	}

	public final int nextInt()
	{
		long x = this.seed;
		long lo = 16807 * (x & 0xFFFF);
		long hi = 16807 * (x >> 16);
		x = lo + ((hi & 0x7FFF) << 16) + (hi >> 15);
		if (x > 0x7FFFFFFF)
			x -= 0x7FFFFFFF;
		this.seed = x;
		return (int) this.seed;
	}
}
