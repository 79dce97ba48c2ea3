/*
 * Declares one method that takes a LibraryFragment so an injector can fill its members.
 */
package sk.calderen.chabad.ui;

public interface LibraryFragment_GeneratedInjector {
  void injectLibraryFragment(LibraryFragment libraryFragment);
}
