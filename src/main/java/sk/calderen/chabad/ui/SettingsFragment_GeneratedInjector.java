/*
 * Declares one method that takes a SettingsFragment so an injector can fill its members.
 */
package sk.calderen.chabad.ui;

public interface SettingsFragment_GeneratedInjector {
  void injectSettingsFragment(SettingsFragment settingsFragment);
}
