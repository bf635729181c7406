/*
 * Tells an armed persisted safety record from a poisoned one.
 */
package ee.welronia.nlpa2

internal enum class PersistedOmapiSafetyKind {
    ARMED,
    POISONED,
}
