package de.garberel.lightVision.libs.kyori.adventure.key;

import org.jetbrains.annotations.NotNull;

/**
 * An object that can be identified by a namespace.
 */
public interface Namespaced {

  /**
   * Gets the namespace.
   *
   * @return the namespace
   */
  @NotNull @KeyPattern.Namespace String namespace();

}
