/*
 * Plain holder for a category with two names and an Int image value, all nullable.
 */
package sk.calderen.chabad.model.pojo

class MapCategory(var name: String? = null, var img: Int? = null, var nameHu: String? = null)
