package sk.calderen.chabad.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import dagger.hilt.android.AndroidEntryPoint
import sk.calderen.chabad.R

/**
 * Settings kept in the "initialisation" preferences: the app language ("locale", "en" or "hu"),
 * the candle-lighting reminder ("candlesAlarm", which MainActivity.onResume reads), and the stored
 * location's name ("locationName", written by MenuFragment), shown only.
 */
@AndroidEntryPoint
class SettingsFragment : Fragment(), OnBackPressed {

    private lateinit var sharedPref: SharedPreferences

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        sharedPref = requireActivity().getSharedPreferences("initialisation", Context.MODE_PRIVATE)
        val v: View = inflater.inflate(R.layout.fragment_settings, container, false)

        v.findViewById<ImageView>(R.id.menuButton).setOnClickListener { showMenu() }

        // The stored state is shown before the listeners are set, so showing it writes nothing.
        val languageGroup: RadioGroup = v.findViewById(R.id.languageGroup)
        languageGroup.check(if (isEnglish()) R.id.languageEnglish else R.id.languageHungarian)
        languageGroup.setOnCheckedChangeListener { _, checkedId ->
            setLocale(if (checkedId == R.id.languageEnglish) "en" else "hu")
        }

        val candlesAlarmSwitch: SwitchCompat = v.findViewById(R.id.candlesAlarmSwitch)
        candlesAlarmSwitch.isChecked = sharedPref.getBoolean("candlesAlarm", false)
        candlesAlarmSwitch.setOnCheckedChangeListener { _, isChecked ->
            sharedPref.edit().putBoolean("candlesAlarm", isChecked).commit()
        }

        val locationName: TextView = v.findViewById(R.id.locationName)
        locationName.text = sharedPref.getString("locationName", null) ?: getString(R.string.settings_location_unknown)

        return v
    }

    override fun onResume() {
        super.onResume()
        (requireActivity() as MainActivity).setLanguage()
    }

    /**
     * MainActivity.setLanguage applies "hu" when no locale is stored, so only a stored "en" is
     * English.
     */
    private fun isEnglish(): Boolean = sharedPref.getString("locale", "hu").equals("en", ignoreCase = true)

    /**
     * Stores the locale, applies it at once and shows this screen again, inflated in the new
     * language. Choosing the language already shown only stores it.
     */
    private fun setLocale(locale: String) {
        val changed = isEnglish() != (locale == "en")
        sharedPref.edit().putString("locale", locale).commit()
        if (!changed) return
        (requireActivity() as MainActivity).setLanguage()
        // Two transactions, so the view is destroyed and created again.
        parentFragmentManager.beginTransaction().detach(this).commit()
        parentFragmentManager.beginTransaction().attach(this).commit()
    }

    private fun showMenu() {
        val fragmentMenu = MenuFragment()
        val fragmentManager = activity?.supportFragmentManager
        val fragmentTransaction = fragmentManager?.beginTransaction()
        // The whole back stack is cleared before the replace, and this transaction is not added to
        // it, so back from the menu does not return here.
        fragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        fragmentTransaction?.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
        fragmentTransaction?.replace(R.id.fragment_container, fragmentMenu)
        fragmentTransaction?.commit()
    }

    /**
     * Back goes to the menu.
     */
    override fun onBackPressed() {
        showMenu()
    }
}
