/*
 * Plain holder that pairs a group number with two nullable titles and has no JSON mapping.
 */
package sk.calderen.chabad.model.pojo

class DayEventGroup(var group: Int? = null, var titleEn: String? = null, var titleHu: String? = null)
