/*
 * Creates the fragment's component manager on first use, with double-checked locking, and injects
 * the fragment once, right after it attaches to a context. generatedComponent is reached only
 * through componentManager, so the manager exists before any component is asked for.
 */
package sk.calderen.chabad.ui;

import android.content.Context;
import androidx.fragment.app.Fragment;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * A generated base class to be extended by the @dagger.hilt.android.AndroidEntryPoint annotated
 * class. Injects LibraryFragment through FragmentC when it attaches to its Hilt activity.
 */
public abstract class Hilt_LibraryFragment extends Fragment implements GeneratedComponentManagerHolder {
  /**
   * It is volatile, so the unlocked null check in componentManager sees a manager published by
   * another thread.
   */
  private volatile FragmentComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // This comes after super.onAttach, so the fragment is attached when its component is looked
    // up.
    inject();
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public final FragmentComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        // The second check inside the lock keeps two threads from each creating a manager.
        if (componentManager == null) {
          componentManager = new FragmentComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    if (!injected) {
      // A repeated attach finds the flag set and does not inject again.
      injected = true;
      ((LibraryFragment_GeneratedInjector) generatedComponent()).injectLibraryFragment(UnsafeCasts.<LibraryFragment>unsafeCast(this));
    }
  }
}
