package unnamed;

/**
 * Hit-test contract for player activations at a world position.
 *
 * <p>Each {@code canPlaceXxx} returns whether the activation landed on
 * this component.
 */
public interface Selectable {
  /** @return {@code true} when this component should block the activation. */
  public boolean isBlocked(PooledPoint pos);

  /** Tests a small activation; {@code true} on placement, {@code false} on miss. */
  public boolean canPlaceSmall(PooledPoint pos);

  /** Tests a large activation; {@code true} on placement, {@code false} on miss. */
  public boolean canPlaceLarge(PooledPoint pos);

  /** Tests an xlarge activation; {@code true} on placement, {@code false} on miss. */
  public boolean canPlaceXLarge(PooledPoint pos);
}
