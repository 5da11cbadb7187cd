package de.garberel.lightVision.libs.kyori.adventure.identity;

import org.jetbrains.annotations.NotNull;

/**
 * An object that can be identified by an identity.
 */
public interface Identified {

  /**
   * Gets the identity.
   *
   * @return the identity
   */
  @NotNull Identity identity();

}
