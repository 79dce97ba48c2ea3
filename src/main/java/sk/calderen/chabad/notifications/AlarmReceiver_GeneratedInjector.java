/*
 * Declares one method that takes an AlarmReceiver so an injector can fill its members.
 */
package sk.calderen.chabad.notifications;

public interface AlarmReceiver_GeneratedInjector {
  void injectAlarmReceiver(AlarmReceiver alarmReceiver);
}
