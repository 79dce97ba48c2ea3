/*
 * Supplies a ZsidoApi by calling ZsidoService.create() on every invocation.
 */
package sk.calderen.chabad.ui

import sk.calderen.chabad.rest.ZsidoApi
import sk.calderen.chabad.rest.ZsidoService

internal object LibraryZsidoServiceFactory : () -> ZsidoApi {
    override fun invoke(): ZsidoApi = ZsidoService.create()
}
