package app.mapping

import android.content.Intent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Kind 25: for each screen broadcast, whether it turned the screen on. */
class MappedFlow(source: Flow<Intent>, private val kind: Int) : Flow<Boolean> by source.map({ it.action == Intent.ACTION_SCREEN_ON })
