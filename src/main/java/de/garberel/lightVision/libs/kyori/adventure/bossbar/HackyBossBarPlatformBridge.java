/*
 * An empty internal platform class that is marked deprecated.
 */
package de.garberel.lightVision.libs.kyori.adventure.bossbar;

import de.garberel.lightVision.libs.kyori.adventure.util.PlatformAPI;

import org.jetbrains.annotations.ApiStatus;

@Deprecated
@PlatformAPI
@ApiStatus.Internal
abstract class HackyBossBarPlatformBridge {
}
