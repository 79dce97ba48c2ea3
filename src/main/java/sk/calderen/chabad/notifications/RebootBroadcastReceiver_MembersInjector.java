/*
 * Sets the sharedPreferences field of a RebootBroadcastReceiver for Dagger. injectMembers takes a
 * value from the provider and hands it to the static injectSharedPreferences, which can also be
 * called directly with a receiver and a SharedPreferences already at hand.
 */
package sk.calderen.chabad.notifications;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RebootBroadcastReceiver_MembersInjector implements MembersInjector<RebootBroadcastReceiver> {
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public RebootBroadcastReceiver_MembersInjector(
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  public static MembersInjector<RebootBroadcastReceiver> create(
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new RebootBroadcastReceiver_MembersInjector(sharedPreferencesProvider);
  }

  @Override
  public void injectMembers(RebootBroadcastReceiver instance) {
    // The provider is asked on every call, so whether receivers share one SharedPreferences
    // depends on how that provider is bound.
    injectSharedPreferences(instance, sharedPreferencesProvider.get());
  }

  public static void injectSharedPreferences(RebootBroadcastReceiver instance,
      SharedPreferences sharedPreferences) {
    instance.sharedPreferences = sharedPreferences;
  }
}
