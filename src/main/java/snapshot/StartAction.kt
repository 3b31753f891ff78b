package snapshot

class StartAction(
    private val name: String,
    private val count: Int,
    private val value: String
) {
    suspend operator fun invoke() {
        // Forwards the three constructor values unchanged, with no delay or checks.
        ServiceController.reportPrepareTerminal(name, count, value)
    }
}
