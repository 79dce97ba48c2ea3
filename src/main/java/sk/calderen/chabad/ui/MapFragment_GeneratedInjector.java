/*
 * Declares one method that takes a MapFragment so an injector can fill its members.
 */
package sk.calderen.chabad.ui;

public interface MapFragment_GeneratedInjector {
  void injectMapFragment(MapFragment mapFragment);
}
