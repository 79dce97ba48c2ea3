/*
 * Declares one members-injection method for ChabadApplication, which SingletonC implements.
 */
package sk.calderen.chabad;

public interface ChabadApplication_GeneratedInjector {
  void injectChabadApplication(ChabadApplication chabadApplication);
}
