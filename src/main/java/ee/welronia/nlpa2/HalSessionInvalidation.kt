package ee.welronia.nlpa2

import java.util.concurrent.atomic.AtomicLongArray

/** Per-slot generation latch for staged HAL session state. */
class HalSessionInvalidation {
    /**
     * Index 0 never moves. invalidate(0) bumps slots 1 and 2 instead.
     */
    private val generations = AtomicLongArray(3)
    /**
     * Starts equal to generations, so no slot reads as changed until it is invalidated.
     */
    private val observed = LongArray(3)

    fun invalidate(slot: Int) {
        require(slot in 0 until 3) { "Invalid SIM slot" }
        if (slot == 0) {
            // Slot 0 invalidates every SIM slot.
            for (candidate in 1 until 3) generations.incrementAndGet(candidate)
        } else {
            generations.incrementAndGet(slot)
        }
    }

    fun hasChanged(slot: Int): Boolean = generations.get(slot) != observed[slot]

    fun observed(slot: Int): Long = observed[slot]

    /**
     * Drops staged state only when the generation moved since the last observation, then records
     * the current generation as observed.
     */
    fun apply(
        slot: Int,
        owned: MutableMap<Int, *>,
        borrowed: MutableSet<Int>,
        parked: MutableSet<Int> = linkedSetOf(),
    ): Boolean {
        val current = generations.get(slot)
        // After one invalidate, only the first apply clears state and returns true. Later calls
        // return false.
        if (current == observed[slot]) return false
        owned.remove(slot)
        borrowed.remove(slot)
        parked.remove(slot)
        observed[slot] = current
        return true
    }
}
