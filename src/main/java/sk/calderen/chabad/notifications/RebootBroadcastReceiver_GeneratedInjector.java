/*
 * Declares one method that takes a RebootBroadcastReceiver so an injector can fill its members.
 */
package sk.calderen.chabad.notifications;

public interface RebootBroadcastReceiver_GeneratedInjector {
  void injectRebootBroadcastReceiver(RebootBroadcastReceiver rebootBroadcastReceiver);
}
