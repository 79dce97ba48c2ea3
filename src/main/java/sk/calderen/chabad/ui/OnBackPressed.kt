/*
 * Declares one callback that lets a screen handle Back itself.
 */
package sk.calderen.chabad.ui

interface OnBackPressed {
    fun onBackPressed()
}
