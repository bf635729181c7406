/*
 * Defines shared OMAPI reason strings and a helper that turns any throwable into reason text.
 */
package ee.welronia.nlpa2

const val OMAPI_PROCESS_HANDOFF_PENDING_REASON =
    "OMAPI same-process engine handoff is still cleaning up"
const val OMAPI_SESSION_CORRUPTED =
    "OMAPI_SESSION_CORRUPTED"
const val OMAPI_UNKNOWN_POISON_REASON =
    "OMAPI failed without an error message"

/**
 * Falls back to the class's simple name when the message is null, empty or whitespace.
 */
internal fun Throwable.omapiReason(): String =
    message
        ?.takeIf { it.isNotBlank() }
        ?: javaClass.simpleName
