/*
 * Declares an empty class with no fields and no behavior.
 */
package sk.calderen.chabad.model.pojo

class ReminderData
