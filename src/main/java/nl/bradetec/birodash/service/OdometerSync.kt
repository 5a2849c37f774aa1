package nl.bradetec.birodash.service

import nl.bradetec.birodash.data.DashState

// The trip is integrated from ECU speed (DashState.tripKm) while the ECU keeps the vehicle's
// odometer (Sample.totalKm). A trip reset notes the ECU odometer reading of that moment as the
// new trip's starting odometer; null while no ECU sample is there.
object OdometerSync {
    @Volatile private var tripStartKm: Float? = null

    fun onTripReset() {
        tripStartKm = DashState.ecu.value?.totalKm
    }
}
