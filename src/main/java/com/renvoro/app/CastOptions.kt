package com.renvoro.app

import android.content.Context
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.CastOptions as GmsCastOptions

/**
 * CastOptions - Opções de configuração do Google Cast.
 * Fornece o receiver application ID para o SDK do Cast.
 */
class CastOptions : OptionsProvider {
    /**
     * Uses the default media receiver, so no custom receiver app is required.
     */
    override fun getCastOptions(context: Context): GmsCastOptions {
        return GmsCastOptions.Builder()
            .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
            .build()
    }

    /**
     * Null means no session providers beyond the default Cast one.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? {
        return null
    }
}
