package com.velrotix.klich.common.storage

/**
 * Durability hook for the peer store; [flush] persists pending changes.
 */
public interface PeerStore {
  /**
   * Returns nothing, so a failed write can only be reported by throwing.
   */
  public fun flush()
}
