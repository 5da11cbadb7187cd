package de.garberel.lightVision.libs.kyori.adventure.bossbar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.UnmodifiableView;

/**
 * Indicates that an object may have associated boss bars.
 */
public interface BossBarViewer {

  /**
   * Get the active boss bars.
   *
   * @return the boss bars that this player is currently viewing
   */
  @NotNull
  @UnmodifiableView Iterable<? extends BossBar> activeBossBars();

}
