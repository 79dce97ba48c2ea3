/*
 * Declares one method that takes a MainActivity so an injector can fill its members.
 */
package sk.calderen.chabad.ui;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
