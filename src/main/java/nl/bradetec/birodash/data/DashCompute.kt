package nl.bradetec.birodash.data

// Derived range metrics. The two-argument forms take the learned efficiency
// explicitly; the single-argument overloads read it from DashState.
object DashCompute {
    const val FALLBACK_KM_PER_KWH = 14.29f
    const val SPEED_LIMIT_KMH = 45f

    // Live range from the current state of charge and the learned efficiency.
    fun remainingKm(s: EcuFrame.Sample, learnedKmPerKwh: Float): Int {
        // A missing or non-positive charge reading yields 0 km rather than a range based on the
        // fallback efficiency.
        if (!s.socValid || s.socPct <= 0) return 0
        // Example: 80 % of 2.0 kWh is 1.6 kWh; at 14.29 km/kWh that is 22 km. The result is capped
        // at 999.
        val kwh = s.socPct / 100f * s.nominalKwh
        return (kwh * safeKmPerKwh(learnedKmPerKwh)).toInt().coerceIn(0, 999)
    }

    // Convenience overload: reads the current learned value from DashState.
    fun remainingKm(s: EcuFrame.Sample): Int = remainingKm(s, DashState.learnedKmPerKwh.value)

    // Range on a full pack at the learned efficiency, never below 1 km.
    fun maxRangeKm(s: EcuFrame.Sample, learnedKmPerKwh: Float): Int =
        (s.nominalKwh * safeKmPerKwh(learnedKmPerKwh)).toInt().coerceAtLeast(1)

    /**
     * The learned value is read once per call, so a concurrent update applies to the next call.
     */
    fun maxRangeKm(s: EcuFrame.Sample): Int = maxRangeKm(s, DashState.learnedKmPerKwh.value)

    // Defensive: a zero / NaN / out-of-range learned value must never collapse
    // the range — fall back to ~14 km/kWh instead.
    private fun safeKmPerKwh(learned: Float): Float =
        if (learned.isFinite() && learned in 5f..50f) learned else FALLBACK_KM_PER_KWH

}
