package de.garberel.lightVision.libs.kyori.adventure.key;

import org.jetbrains.annotations.NotNull;

/**
 * An object that can be identified by a key.
 */
public interface Keyed {

  /**
   * Gets the key.
   *
   * @return the key
   */
  @NotNull Key key();

}
