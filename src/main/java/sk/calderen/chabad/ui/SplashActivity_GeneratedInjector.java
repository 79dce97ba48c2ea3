/*
 * Declares one method that takes a SplashActivity so an injector can fill its members.
 */
package sk.calderen.chabad.ui;

public interface SplashActivity_GeneratedInjector {
  void injectSplashActivity(SplashActivity splashActivity);
}
