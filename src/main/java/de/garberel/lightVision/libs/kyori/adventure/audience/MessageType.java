package de.garberel.lightVision.libs.kyori.adventure.audience;

import org.jetbrains.annotations.ApiStatus;

/**
 * The type of message, either chat or system.
 *
 * @deprecated scheduled for removal in 5.0.0
 */
@ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
@Deprecated
public enum MessageType {
    /**
     * In-game message sent in chat.
     */
    @ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
    @Deprecated
    CHAT,

    /**
     * Message sent as a game info or other similar message.
     */
    @ApiStatus.ScheduledForRemoval(inVersion = "5.0.0")
    @Deprecated
    SYSTEM
}
