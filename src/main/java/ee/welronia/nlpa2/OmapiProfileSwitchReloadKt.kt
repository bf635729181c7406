@file:JvmName("OmapiProfileSwitchReloadKt")

package ee.welronia.nlpa2

internal const val OMAPI_PROFILE_SWITCH_RESPONSE_LOST = "OMAPI_PROFILE_SWITCH_RESPONSE_LOST"

internal fun <C> channelsClosedByService(
    channels: Collection<C>,
    isOpen: (C) -> Boolean,
    isBasicChannel: (C) -> Boolean,
): Boolean =
    try {
        // An empty collection is never reported closed, and any open or basic channel means not
        // closed.
        channels.isNotEmpty() && channels.none { channel -> isOpen(channel) || isBasicChannel(channel) }
    } catch (_: Exception) {
        // A failing probe means the channels cannot be shown to be closed
        false
    }
