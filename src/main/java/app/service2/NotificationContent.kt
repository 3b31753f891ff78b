package app.service2

/** What the foreground notification shows; content is the traffic text. */
data class NotificationContent(
    val title: String,
    val stopText: String,
    val content: String,
    val onlyStatisticsProxy: Boolean,
)
