/*
 * Names each hardware step, from service initialization through transmit to cleanup.
 */
package ee.welronia.nlpa2

enum class OmapiHardwareEntry {
    INITIALIZE_SERVICE,
    LIST_READERS,
    CONNECT,
    OPEN_SESSION,
    OPEN_CHANNEL,
    TRANSMIT,
    RESET,
    DISCONNECT,
    CLEANUP,
}
