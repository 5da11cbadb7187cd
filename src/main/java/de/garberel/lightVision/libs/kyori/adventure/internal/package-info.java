/**
 * Marks every type in this package as internal API.
 */
@ApiStatus.Internal
package de.garberel.lightVision.libs.kyori.adventure.internal;

import org.jetbrains.annotations.ApiStatus;
