package app.trigger

import android.content.Intent
import app.service2.StartLimit
import com.mivario.clash.R
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Kind 3: the notification channel's name again on each broadcast (the locale changed). */
class StartTrigger(source: Flow<Intent>, host: StartLimit, private val kind: Int) : Flow<String> by source.map({ host.service.getString(R.string.app_name) })
