/*
 * Serializable so it can travel as an Intent extra between receivers.
 */
package sk.calderen.chabad.notifications.data

import java.io.Serializable

data class EventInfo(
    var category: String,
    var description: String,
    var date: String
) : Serializable
