package unnamed;

public class RandomGen
{
	private long state;
	
	RandomGen()
	{
		this.setSeed(6077L);
	}
	
	public final void setSeed(long seed)
	{
		// A zero seed would make the generator return zero forever, so it is replaced by 1.
		if (seed == 0L)
		{
			seed = 1L;
		}
		this.state = seed;
	}
	
	// Park-Miller step: state * 16807 mod (2^31 - 1), split into 16-bit halves to stay in range
	public final int nextInt()
	{
		final long current = this.state;
		final long lo = 16807L * (current & 0xFFFFL);
		final long hi = 16807L * (current >> 16);
		long state;
		// Sum of the split products is below 2^32, so one subtraction keeps state within 1 to
		// 2^31-2.
		if ((state = lo + ((hi & 0x7FFFL) << 16) + (hi >> 15)) > 2147483647L)
		{
			state -= 2147483647L;
		}
		this.state = state;
		return (int)this.state;
	}
}
