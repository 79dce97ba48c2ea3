/*
 * Holds one ZsidoApi, built on first access, then shared.
 */
package sk.calderen.chabad.rest

object ZsidoRepository {

    val zsidoService : ZsidoApi by lazy {
        ZsidoService.create()
    }
}
