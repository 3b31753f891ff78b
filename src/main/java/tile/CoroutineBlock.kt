/*
 * Collects the service state and sets the tile active only for START. PENDING and STOP both show
 * as inactive.
 */
package tile

import android.service.quicksettings.Tile
import com.mivario.clash.TileService
import kotlinx.coroutines.CoroutineScope
import snapshot.Stage
import snapshot.ServiceController

/** Kind 2: while the tile listens, its state follows ServiceController.serviceState. */
class CoroutineBlock(val service: TileService, val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        ServiceController.serviceState.collect { state ->
            val tile = service.qsTile ?: return@collect
            tile.state = if (state == Stage.START) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
            // updateTile sends the changed state to the system UI.
            tile.updateTile()
        }
    }
}
