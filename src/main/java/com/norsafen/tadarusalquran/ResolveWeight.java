/*
 * Pairs a ResolveInfo with a float weight that is set after construction. Ordering, equality and
 * hashing all use the weight alone, so a sorted list puts the heaviest entry first.
 */
package com.norsafen.tadarusalquran;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

/**
 * A resolve info with an associated weight for sorting.
 */
public final class ResolveWeight implements Comparable {
  final ChooserHistoryModel owner;
  public final ResolveInfo resolveInfo;
  /**
   * The weight starts at 0. Changing it while the object is in a hashed or sorted collection
   * changes its position there.
   */
  public float weight;

  public ResolveWeight(ChooserHistoryModel owner, ResolveInfo resolveInfo) {
    this.owner = owner;
    this.resolveInfo = resolveInfo;
  }

  @Override
  public final int compareTo(Object obj) {
    // Example: with this at 1.0 (0x3F800000) and the other at 2.0 (0x40000000), the result is
    // positive, so this sorts after the heavier entry. Bit order tracks value order for
    // non-negative weights.
    return Float.floatToIntBits(((ResolveWeight) obj).weight) - Float.floatToIntBits(weight);
  }

  @Override
  public final boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    ResolveWeight other = (ResolveWeight) obj;
    // owner and resolveInfo are ignored, so two different activities that both weigh 1.5 are
    // equal.
    return Float.floatToIntBits(weight) == Float.floatToIntBits(other.weight);
  }

  @Override
  public final int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + Float.floatToIntBits(weight);
    return result;
  }

  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("[");
    builder.append("resolveInfo:").append(resolveInfo.toString());
    // BigDecimal prints the float's exact binary value, for example 0.1f as
    // 0.100000001490116119384765625.
    builder.append("; weight:").append(new BigDecimal(weight));
    builder.append("]");
    return builder.toString();
  }

}
