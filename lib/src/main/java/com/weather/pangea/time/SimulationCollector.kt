package com.weather.pangea.time

import kotlinx.coroutines.flow.FlowCollector

/** A request to the simulated mode to change to [frame]. */
internal data class SimMsg(val frame: Int)

/** Carries out each [SimMsg] on [mode]. */
internal class SimulationCollector(private val mode: SimulatedAnimatorMode) : FlowCollector<SimMsg> {
    override suspend fun emit(value: SimMsg) {
        // Each message moves the simulated mode to its frame, in the order the messages are
        // collected.
        mode.changeFrames(value.frame)
    }
}
