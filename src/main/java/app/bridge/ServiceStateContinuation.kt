/*
 * Suspending adapters return the plugin's refreshed or synced state as a reply value.
 */
package app.bridge

suspend fun refreshServiceState(plugin: NotificationPlugin): Any = plugin.refreshState()

suspend fun syncServiceState(plugin: NotificationPlugin): Any = plugin.syncState()
