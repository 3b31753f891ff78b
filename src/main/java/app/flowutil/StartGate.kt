package app.flowutil

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.onStart

/** flow, with start run on each collector before it. */
class StartGate<T>(start: suspend (FlowCollector<T>) -> Unit, flow: Flow<T>) : Flow<T> by flow.onStart(start)
