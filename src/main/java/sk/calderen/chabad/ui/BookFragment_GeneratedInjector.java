/*
 * Declares one method that takes a BookFragment so an injector can fill its members.
 */
package sk.calderen.chabad.ui;

public interface BookFragment_GeneratedInjector {
  void injectBookFragment(BookFragment bookFragment);
}
