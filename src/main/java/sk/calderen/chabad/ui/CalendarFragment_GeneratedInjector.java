/*
 * Declares one method that takes a CalendarFragment so an injector can fill its members.
 */
package sk.calderen.chabad.ui;

public interface CalendarFragment_GeneratedInjector {
  void injectCalendarFragment(CalendarFragment calendarFragment);
}
