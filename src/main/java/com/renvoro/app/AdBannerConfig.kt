package com.renvoro.app

import org.json.JSONObject

/**
 * Banner da casa na home, vindo do objeto "ads" da configuração remota: uma imagem que abre o
 * seu link. Desligado por padrão, para null e para endereços que não passam em secureUrl.
 */
data class AdBannerConfig(
    val enabled: Boolean = false,
    val image: String = "",
    val link: String = "",
) {
    companion object {
        fun from(obj: JSONObject?): AdBannerConfig {
            val image = obj?.optString("image").orEmpty()
            if (obj?.optBoolean("enabled") != true || !ConfigRules.secureUrl(image)) return AdBannerConfig()
            return AdBannerConfig(true, image, obj.optString("link").takeIf(ConfigRules::secureUrl).orEmpty())
        }
    }
}
