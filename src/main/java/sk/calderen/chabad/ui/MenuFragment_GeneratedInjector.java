/*
 * Declares one method that takes a MenuFragment so an injector can fill its members.
 */
package sk.calderen.chabad.ui;

public interface MenuFragment_GeneratedInjector {
  void injectMenuFragment(MenuFragment menuFragment);
}
