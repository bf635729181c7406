package ee.welronia.nlpa2

/**
 * Low-level quiesce operations needed to safely reach a reusable transport channel.
 */
interface OmapiCleanupBackend<C> {
    /**
     * Generic over C so each backend closes its own channel type.
     */
    fun closeChannel(channel: C)
    fun closeReaderSessions(readerName: String)
    fun closeSession(readerName: String)
    fun closeSessionChannels(readerName: String)
    fun reconnectService()
}
