package app.service

import B7.A_2
import B7.D_2

class DelayedAction(
    @JvmField val owner: D_2,
    private val mode: Int,
) {
    suspend fun run(): Any? {
        // Mode 0 calls owner.p(); other modes pass 5000L and a mode-0 copy to A_2.y.
        return when (mode) {
            0 -> {
                owner.p()
                Unit
            }
            else -> A_2.y(5000L) { DelayedAction(owner, 0).run() }
        }
    }
}
