/*
 * Tests the small rules that guard OMAPI use. They cover reboot detection from boot markers and
 * waiting for the card to reload after the final switch STORE DATA. They also cover deciding
 * whether the service closed the channels, classifying open failures, waiting for the service
 * connection, and the reason text taken from an exception. Each rule is called directly, without
 * Robolectric.
 */
package ee.welronia.nlpa2

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class OmapiSafetyRulesTest {

    @Test
    fun bootIdentityProvesARebootOnlyWhenEveryComparableMarkerDiffers() {
        // Only markers known on both sides are compared. A reboot is proven when at least one
        // marker is comparable and every comparable one differs; with no comparable marker, or no
        // earlier identity, the answer is false.
        val before = OmapiBootIdentity(5, "kernel-a")
        assertTrue(OmapiBootIdentity(6, "kernel-b").definitelyChangedSince(before))
        assertFalse(OmapiBootIdentity(6, "kernel-a").definitelyChangedSince(before))
        assertFalse(OmapiBootIdentity(null, "kernel-b").definitelyChangedSince(OmapiBootIdentity(5, null)))
        assertFalse(OmapiBootIdentity(6, null).definitelyChangedSince(null))
        assertTrue(OmapiBootIdentity(6, null).definitelyChangedSince(OmapiBootIdentity(5, "kernel-a")))
    }

    @Test
    fun finalSwitchStoreDataWaitsForTheCardToDropOutAndComeBack() {
        // Builds the last STORE DATA of an enable switch: class 81, INS E2, P1 91, then Lc and the
        // request.
        val enable = halSwitchRequest(ICCID, ByteArray(16), true)
        val apdu = byteArrayOf(0x81.toByte(), 0xE2.toByte(), 0x91.toByte(), 0, enable.size.toByte()) + enable
        // SIM2 watches index 1. LOADED with no drop before it does not count, and a NOT_READY on
        // index 0 belongs to another slot; only NOT_READY followed by LOADED on index 1 completes
        // the reload.
        val reload = OmapiProfileSwitchReload.forCommand("SIM2", apdu)!!
        reload.observe(1, "LOADED")
        assertFalse(reload.awaitReload(0))
        reload.observe(0, "NOT_READY")
        reload.observe(1, "LOADED")
        assertFalse(reload.awaitReload(0))
        reload.observe(1, "NOT_READY")
        reload.observe(1, "LOADED")
        assertTrue(reload.awaitReload(0))

        // No reload is tracked for a non-SIM reader, for SIM0, for an APDU with trailing bytes,
        // for a non-final block (P1 11) or for a delete request.
        assertNull(OmapiProfileSwitchReload.forCommand("eSE1", apdu))
        assertNull(OmapiProfileSwitchReload.forCommand("SIM0", apdu))
        assertNull(OmapiProfileSwitchReload.forCommand("SIM1", apdu.copyOf(apdu.size + 2)))
        val notFinal = apdu.copyOf().also { it[2] = 0x11 }
        assertNull(OmapiProfileSwitchReload.forCommand("SIM1", notFinal))
        val delete = halDeleteRequest(ICCID, ByteArray(16))
        assertNull(OmapiProfileSwitchReload.forCommand("SIM1", apdu.copyOf(5) + delete))
    }

    @Test
    fun channelsCountAsClosedByTheServiceOnlyWhenEveryProbeSaysSo() {
        // The result is true only when the list is non-empty and both probes say false for every
        // channel; a probe that throws counts against it.
        assertFalse(channelsClosedByService(emptyList<Int>(), { false }, { false }))
        assertTrue(channelsClosedByService(listOf(1, 2), { false }, { false }))
        assertFalse(channelsClosedByService(listOf(1, 2), { it == 2 }, { false }))
        assertFalse(channelsClosedByService(listOf(0, 1), { false }, { it == 0 }))
        assertFalse(channelsClosedByService(listOf(1), { error("probe failed") }, { false }))
    }

    @Test
    fun openFailuresArePermissionDeniedOnlyWhenRefusalIsTheOnlyRealFailure() {
        // SecurityException counts as a refusal, while NoSuchElementException and null are not
        // counted as real failures, though lastError still keeps the last exception recorded. Any
        // other failure, such as the IllegalStateException here, means the result is no longer a
        // permission denial.
        val refused = OmapiOpenFailures()
        refused.record(SecurityException("not allowed"))
        refused.record(NoSuchElementException())
        refused.record(null)
        assertTrue(refused.permissionDenied)
        assertEquals("not allowed", refused.deniedMessage())
        assertTrue(refused.lastError is NoSuchElementException)

        val mixed = OmapiOpenFailures()
        mixed.record(SecurityException("not allowed"))
        mixed.record(IllegalStateException("io"))
        assertFalse(mixed.permissionDenied)
    }

    @Test
    fun serviceReadinessNeedsTheCallbackAndAConnectedService() {
        // A service that already reports connected passes at once, even with no wait. The
        // connected callback without a connected service waits out its 10 ms and fails.
        assertTrue(OmapiServiceReadiness().awaitConnected({ true }, 0))
        val readiness = OmapiServiceReadiness()
        assertFalse(readiness.awaitConnected({ false }, 10))
        readiness.onConnected()
        var connected = false
        assertFalse(readiness.awaitConnected({ connected }, 10))
        connected = true
        assertTrue(readiness.awaitConnected({ connected }, 10))
    }

    @Test
    fun omapiReasonFallsBackToTheExceptionName() {
        // A blank or missing message falls back to the exception's simple class name.
        assertEquals("card gone", IllegalStateException("card gone").omapiReason())
        assertEquals("IllegalStateException", IllegalStateException(" ").omapiReason())
        assertEquals("NoSuchElementException", NoSuchElementException().omapiReason())
    }

    private companion object {
        val ICCID = ByteArray(10) { if (it == 0) 0x98.toByte() else 0x11 }
    }
}
