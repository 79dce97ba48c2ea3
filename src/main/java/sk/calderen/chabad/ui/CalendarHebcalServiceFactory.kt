/*
 * Supplies a HebcalApi by calling HebcalService.create() on every invocation.
 */
package sk.calderen.chabad.ui

import sk.calderen.chabad.rest.HebcalApi
import sk.calderen.chabad.rest.HebcalService

internal object CalendarHebcalServiceFactory : () -> HebcalApi {
    override fun invoke() = HebcalService.create()
}
