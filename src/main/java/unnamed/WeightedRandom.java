/*
 * Draws indices in proportion to their weights, without replacement within each round. Each refill
 * adds every weight to a per-index remaining count and the weight total to the budget. Each draw
 * takes one unit from the chosen index, so budget always equals the sum of remaining. setWeights
 * must be called before next.
 */
package unnamed;

public final class WeightedRandom extends RandomGen
{
    private int[] weights;
    private int[] remaining;
    private int size;
    private int cursor;
    private int total;
    private int budget;
    
    /**
     * The total argument is overwritten by the sum of the array, and the array itself is kept by
     * reference.
     */
    public final void setWeights(final int[] array, int total) {
        this.size = array.length;
        this.remaining = new int[this.size];
        total = 0;
        this.weights = array;
        final int[] weights = this.weights;
        for (int i = 0; i < weights.length; ++i) {
            total += weights[i];
        }
        this.total = total;
        this.budget = (this.cursor = 0);
    }
    
    public final int next() {
        // Refills only when the budget is spent, and by then every remaining count is zero.
        while (this.budget <= 0) {
            for (int i = this.size - 1; i >= 0; --i) {
                final int[] remaining = this.remaining;
                final int n = i;
                remaining[n] += this.weights[n];
            }
            this.budget += this.total;
        }
        final int pick = Math.abs(this.nextInt()) % this.budget;
        int j = 0;
        int cumulative = 0;
        // Walks cumulative counts; e.g. remaining {2,1} and pick 2 returns index 1.
        while (cumulative <= pick) {
            cumulative += this.remaining[j++];
            // Stops at the last index, so j never passes size.
            if (j >= this.size) {
                break;
            }
        }
        final int index = j - 1;
        --this.remaining[index];
        --this.budget;
        return index;
    }
}
