/*
 * Builds a new RetrofitClient on every invocation, for use wherever a () -> RetrofitClient factory
 * is expected.
 */
package pl.renbelio.sanokmuzeumhistoryczne.landingView

import pl.renbelio.sanokmuzeumhistoryczne.utils.RetrofitClient

internal object RetrofitClientInitializer : () -> RetrofitClient {
    override fun invoke(): RetrofitClient {
        return RetrofitClient.create()
    }
}
