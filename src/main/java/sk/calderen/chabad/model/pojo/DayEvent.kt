/*
 * Plain holder for one event: a group number, two titles, a time string and a flag, all nullable.
 */
package sk.calderen.chabad.model.pojo

class DayEvent(var group: Int? = null, var titleEn: String? = null, var titleHu: String? = null, var time: String? = null, var isAdvanced: Boolean? = null)
