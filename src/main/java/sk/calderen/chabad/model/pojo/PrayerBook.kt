/*
 * Plain holder for a book entry: an id, two paths, a group number and two titles, all nullable.
 */
package sk.calderen.chabad.model.pojo

class PrayerBook(var id: Int? = null, var pathEn: String? = null, var pathHu: String? = null,
                                var group: Int? = null, var titleEn: String? = null, var titleHu: String? = null)
