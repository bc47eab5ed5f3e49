package com.renvoro.app

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import org.json.JSONObject
import java.util.HashMap

/**
 * Aplica o tema remoto por cima da paleta padrão (res/values/colors.xml),
 * sobrescrevendo as cores dos recursos referenciados pelo colors.xml.
 */
object AppTheme {
    const val ANIMEFIRE = "animefire"
    const val CLASSICO = "classico"

    @Volatile var key: String = ANIMEFIRE          // id do tema (slug)
        private set
    @Volatile var style: String = ANIMEFIRE
        private set
    @Volatile private var overrides: Map<Int, Int> = emptyMap()
    @Volatile private var extras: Map<String, Int> = emptyMap()
    // impressão do tema (estilo + cores): muda sempre que o estilo ou as cores
    // mudam. Vazio = tema padrão.
    @Volatile var signature: String = ""
        private set

    val classic get() = style == CLASSICO

    fun color(id: Int): Int? = overrides[id]

    fun extra(name: String, fallback: Int): Int = extras[name] ?: fallback

    /**
     * Cor do badge de áudio pelo nome da trilha (dublado → laranja, legendado → vermelho).
     * The match is case-sensitive, and "dual" counts as dubbed.
     */
    fun audioColor(audio: String): Int =
        if (audio.contains("dub") || audio.contains("dual"))
            extra("dub", Color.parseColor("#E67E22"))
        else extra("sub", Color.parseColor("#DD3333"))

    /** Fundo do app com transparência: a cor "background" do tema remoto (default = a padrão). */
    fun background(alpha: Int, fallback: Int): Int {
        // The theme color's own alpha is dropped; alpha 128 over #FF112233 gives 0x80112233.
        val bg = overrides[R.color.colorBackground] ?: fallback
        return Color.argb(alpha, Color.red(bg), Color.green(bg), Color.blue(bg))
    }

    /** Chaves do JSON remoto → recursos do colors.xml raiz. */
    private val NAMES = mapOf(
        "primary" to R.color.colorPrimary,
        "primary_dark" to R.color.colorPrimaryDark,
        "accent" to R.color.colorAccent,
        "background" to R.color.colorBackground,
        "header" to R.color.colorHeader,
        "card" to R.color.colorCardBackground,
        "soft" to R.color.colorSoft,
        "stroke" to R.color.colorStroke,
        "text" to R.color.colorTextPrimary,
        "text_secondary" to R.color.colorTextSecondary,
        "season" to R.color.colorSeason,
        "watched" to R.color.colorWatched,
        "watched_title" to R.color.colorWatchedTitle,
        "badge" to R.color.colorBadge,
    )

    private val HEX = Regex("^#[0-9A-Fa-f]{6}$")

    fun apply(obj: JSONObject?) {
        if (obj == null) {
            key = ANIMEFIRE; style = ANIMEFIRE; overrides = emptyMap(); extras = emptyMap(); signature = ""; return
        }
        val colors = obj.optJSONObject("colors")
        val map = HashMap<Int, Int>()
        val ext = HashMap<String, Int>()
        colors?.let {
            for (k in it.keys()) {
                val v = it.optString(k)
                // Only #RRGGBB passes, so alpha forms and color names are skipped, and parseColor
                // never sees input it would reject.
                if (!HEX.matches(v)) continue
                val c = Color.parseColor(v)
                val res = NAMES[k]
                // A key listed in NAMES always lands in overrides; only sub, dub and section go to
                // extras, and any other key is dropped.
                if (res != null) map[res] = c
                // cores de badge/seção (sub/dub/section) ficam num mapa à parte
                else if (k in listOf("sub", "dub", "section")) ext[k] = c
            }
        }
        style = obj.optString("style").takeIf { it == CLASSICO || it == ANIMEFIRE } ?: ANIMEFIRE
        // A missing key comes back from optString as "", which fails the 1–32 length, so key falls
        // back to the style.
        key = obj.optString("key").takeIf { it.matches(Regex("[a-z0-9_-]{1,32}")) } ?: style
        // Both maps are built locally and swapped in whole, so readers see the old or the new map,
        // never a half-filled one.
        overrides = map
        extras = ext
        // muda sempre que as cores/estilo mudam
        signature = style + ":" + (colors?.toString() ?: "")
    }

    /** Pinta status/navigation bar com a cor do cabeçalho e o fundo da janela. */
    @Suppress("DEPRECATION")
    fun window(activity: Activity) {
        val header = AppUi.color(activity, R.color.colorHeader)
        activity.window.statusBarColor = header
        activity.window.navigationBarColor = header
        activity.window.setBackgroundDrawable(
            ColorDrawable(AppUi.color(activity, R.color.colorBackground))
        )
    }
}
