/*
 * Turns JSON objects into tappable card views for anime and episodes, and lays them out as
 * wrapping grids, a horizontal carousel or a single resume card. Every builder reads its fields
 * with optString/optInt, so a missing key gives an empty string or zero instead of an exception.
 * grid works out one pixel width from the screen and the column count and passes it to each card
 * builder, which derives the image height from it. When AppTheme.classic is set, anime posters are
 * built by classicAnime and episode audio badges by classicBadge. Taps go through
 * openAnime/openEpisode, which ignore ids of zero or less.
 */
package com.renvoro.app

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import com.bumptech.glide.Glide
import org.json.JSONArray
import org.json.JSONObject

/** Shared posters used by most screens: anime posters (with episode count + audio badge)
 *  and episode cards (with a 16:9 still + "ago" label + play glyph). Card sizing is
 *  computed from the screen width. */
object Cards {
    /**
     * The keys are the list_status values that get a badge; both anime builders check containsKey
     * before calling listBadge. linkedMapOf keeps insertion order for anyone iterating the map.
     */
    val LIST_STATUSES = linkedMapOf("watching" to "Assistindo", "plan" to "Quero ver",
        "completed" to "Completo", "dropped" to "Abandonado")
    /**
     * Uses the same keys as LIST_STATUSES; listBadge falls back to the first colour for any status
     * missing here.
     */
    private val LIST_COLORS = mapOf("watching" to "#0B36CD", "plan" to "#C47F0E",
        "completed" to "#1E8449", "dropped" to "#5D6470")

    private fun Activity.dp(v: Int) = AppUi.dp(this, v)

    /**
     * An unknown status gives an empty label; the anime builders avoid that by checking
     * containsKey first.
     */
    fun listBadge(a: Activity, status: String): View = AppUi.text(a, LIST_STATUSES[status] ?: "", 10, bold = true).apply {
        setTextColor(Color.WHITE)
        background = GradientDrawable().apply { cornerRadius = a.dp(4).toFloat(); setColor(Color.parseColor(LIST_COLORS[status] ?: "#0B36CD")) }
        setPadding(a.dp(7), a.dp(2), a.dp(7), a.dp(2))
    }

    /** Poster columns by Android screen-width class (dp), floor 2. */
    fun animeColumns(a: Activity): Int {
        // screenWidthDp is already in dp, so a 411dp phone gets 2 columns and a 600dp screen gets
        // 3.
        val w = a.resources.configuration.screenWidthDp
        return when { w >= 960 -> 6; w >= 720 -> 4; w >= 540 -> 3; else -> 2 }
    }

    /** Episode-card columns (1 on the smallest phones). */
    fun episodeColumns(a: Activity): Int {
        val w = a.resources.configuration.screenWidthDp
        // Uses the same breakpoints as animeColumns but one fewer column at each step, because
        // episode cards are wide 16:9 stills.
        return when { w >= 960 -> 4; w >= 720 -> 3; w >= 540 -> 2; else -> 1 }
    }

    private fun cardWidth(a: Activity, columns: Int): Int {
        // widthPixels is in physical pixels, so the margins are converted with dp() before
        // subtracting. For example, on a 1080px screen where dp(32)=84 and dp(8)=21, avail is 996.
        val avail = a.resources.displayMetrics.widthPixels - a.dp(32) // 16dp on each side
        // Continuing that example with 2 columns, (996 - 21) / 2 = 487px. Integer division drops
        // the remainder, so a row can end a pixel short of avail. The single gap subtracted here
        // matches the leftMargin that grid puts before every card except the first.
        return (avail - a.dp(8) * (columns - 1)) / columns
    }

    fun openAnime(a: Activity, id: Int) {
        // optInt returns 0 when "id" is missing, so this guard stops a tap from opening the detail
        // screen without a usable id.
        if (id > 0) a.startActivity(Intent(a, AnimeActivity::class.java).putExtra("id", id))
    }

    fun openEpisode(a: Activity, id: Int) {
        if (id > 0) a.startActivity(Intent(a, PlayerActivity::class.java).putExtra("id", id))
    }

    /** Rounded Glide-loaded image; a blank URL shows the placeholder. */
    internal fun image(a: Activity, url: String, radius: Int = 6) = ImageView(a).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = AppUi.rounded(a, R.color.colorCardBackground, radius)
        // Clips the loaded bitmap to the rounded background's outline, so the image corners follow
        // the radius.
        clipToOutline = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        Glide.with(a).load(url.ifBlank { null })
            .placeholder(R.drawable.placeholder).error(R.drawable.placeholder)
            .centerCrop().into(this)
    }

    fun anime(a: Activity, item: JSONObject, width: Int, showStatus: Boolean = false): View {
        val card = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; isClickable = true; isFocusable = true
            // The card carries the title for accessibility, and the poster image is excluded in
            // image().
            contentDescription = item.optString("title")
            setOnClickListener { openAnime(a, item.optInt("id")) }
        }
        val poster = FrameLayout(a)
        poster.addView(image(a, item.optString("image")), FrameLayout.LayoutParams(-1, -1))
        val audio = item.optString("audio_label")
        // The classic branch adds the poster and text to this same card and returns it, so the
        // modern audio badge, episode line and top-left status badge are skipped.
        if (AppTheme.classic) {
            return classicAnime(a, item, width, card, poster, showStatus)
        } else {
            if (audio.isNotBlank())
                // -2 is WRAP_CONTENT and -1 is MATCH_PARENT throughout this file.
                poster.addView(AppUi.badge(a, audio.uppercase()), FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.TOP).apply { setMargins(0, a.dp(6), a.dp(6), 0) })
            val ls = item.optString("list_status")
            if (showStatus && LIST_STATUSES.containsKey(ls))
                poster.addView(listBadge(a, ls), FrameLayout.LayoutParams(-2, -2, Gravity.START or Gravity.TOP)
                    .apply { setMargins(a.dp(6), a.dp(6), 0, 0) })
            // The poster keeps a 225:318 ratio. Multiplying before dividing keeps precision: width
            // 487 gives 487 * 318 / 225 = 688px.
            card.addView(poster, LinearLayout.LayoutParams(-1, width * 318 / 225))
            card.addView(AppUi.text(a, "Episódios » ${item.optInt("episodes")}", 12, muted = true))
            card.addView(AppUi.lines(AppUi.text(a, item.optString("title"), 14, bold = true), 2))
        }
        return card
    }

    fun episode(a: Activity, item: JSONObject, width: Int, subtitle: String? = null): View {
        val card = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; isClickable = true; isFocusable = true
            contentDescription = "${item.optString("anime_title")} - ${item.optString("label")}"
            setOnClickListener { openEpisode(a, item.optInt("id")) }
        }
        val still = FrameLayout(a)
        still.addView(image(a, item.optString("image")), FrameLayout.LayoutParams(-1, -1))
        val audio = item.optString("audio_label")
        if (audio.isNotBlank()) {
            // The classic badge sits bottom-right and is coloured by the "audio" code. The modern
            // badge sits top-right and shows the label in upper case.
            if (AppTheme.classic) still.addView(classicBadge(a, audio, item.optString("audio")),
                FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.BOTTOM))
            else still.addView(AppUi.badge(a, audio.uppercase()),
                FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.TOP).apply { setMargins(0, a.dp(8), a.dp(8), 0) })
        }
        // A non-null subtitle from the caller replaces "ago" entirely. An empty subtitle therefore
        // hides the clock label even when the item has "ago".
        val ago = subtitle ?: item.optString("ago")
        if (ago.isNotBlank()) {
            still.addView(LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = AppUi.rounded(a, R.color.colorBadge, 2)
                setPadding(a.dp(6), a.dp(2), a.dp(7), a.dp(2))
                addView(AppUi.icon(a, R.drawable.ic_clock, 12, android.R.color.white))
                addView(AppUi.text(a, ago, 11).apply { setPadding(a.dp(4), 0, 0, 0); setTextColor(Color.WHITE) })
            }, FrameLayout.LayoutParams(-2, -2, Gravity.START or Gravity.TOP).apply { setMargins(a.dp(8), a.dp(8), 0, 0) })
        }
        // FrameLayout draws children in the order they are added, so this play circle, added last,
        // sits above the image and badges, centred.
        still.addView(ImageView(a).apply {
            setImageResource(R.drawable.ic_play); setPadding(a.dp(14), a.dp(14), a.dp(14), a.dp(14))
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(AppUi.color(a, R.color.colorPrimary)) }
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, FrameLayout.LayoutParams(a.dp(54), a.dp(54), Gravity.CENTER))
        // The still is 16:9 of the card width, for example 487 * 9 / 16 = 273px.
        card.addView(still, LinearLayout.LayoutParams(-1, width * 9 / 16))
        card.addView(AppUi.lines(AppUi.text(a, item.optString("anime_title"), 14, bold = true), 1))
        // When the item has no "season", it is treated as season 1.
        card.addView(AppUi.text(a, SiteLinks.episodeLabel(item.optString("label"), item.optInt("season", 1)), 13, muted = true))
        return card
    }

    /** Builds a grid into an existing container.
     *  Rows are [LinearLayout]s with [Space] fillers so a partial last row keeps column widths. */
    fun grid(a: Activity, container: LinearLayout, data: JSONArray, columns: Int,
             build: (JSONObject, Int) -> View) {
        // The width is computed once, so every card in this grid, including those in a partial
        // last row, gets the same width.
        val w = cardWidth(a, columns)
        var row: LinearLayout? = null
        var inRow = 0
        for (i in 0 until data.length()) {
            // A new row starts every `columns` items. With 5 items and 3 columns, rows begin at i
            // = 0 and i = 3. The first iteration creates a row because 0 % columns is 0.
            if (i % columns == 0) {
                row = LinearLayout(a).apply { layoutParams = LinearLayout.LayoutParams(-1, -2)
                    .apply { setMargins(0, 0, 0, a.dp(14)) } }
                container.addView(row)
                inRow = 0
            }
            row?.addView(build(data.getJSONObject(i), w),
                LinearLayout.LayoutParams(w, -2).apply { if (inRow > 0) leftMargin = a.dp(8) })
            inRow++
        }
        // With 5 items and 3 columns, inRow ends at 2 and one Space is added. A full last row or
        // empty data adds nothing. Each Space gets the card width and gap but only 1px of height.
        if (inRow in 1 until columns) for (i in 0 until (columns - inRow))
            row?.addView(Space(a), LinearLayout.LayoutParams(w, 1).apply { leftMargin = a.dp(8) })
    }

    fun animeGrid(a: Activity, container: LinearLayout, data: JSONArray, showStatus: Boolean = false) =
        grid(a, container, data, animeColumns(a)) { item, w -> anime(a, item, w, showStatus) }

    /**
     * The subtitle function is called once per item, and its result overrides that card's "ago"
     * label.
     */
    fun episodeGrid(a: Activity, container: LinearLayout, data: JSONArray,
                    subtitle: ((JSONObject) -> String?)? = null) =
        grid(a, container, data, episodeColumns(a)) { item, w -> episode(a, item, w, subtitle?.invoke(item)) }

    // ── Horizontal showcase carousel ──────────────────────────────────────

    /** Wide horizontal-scroll row of anime cards. Each card: full-cover image,
     *  gradient scrim, genres, title, synopsis — entire card taps into the anime page.
     *  Width is 82 % of the screen, capped at 520 dp. */
    fun highlights(a: Activity, data: JSONArray): View {
        // HorizontalScrollView takes a single child, so every card goes into this inner row.
        val scroller = HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false }
        val row = LinearLayout(a)
        scroller.addView(row)

        // On a 1080px screen, 0.82 gives 885px, which is then capped at dp(520). The card height
        // is set to 9/16 of this width further down.
        val w = (a.resources.displayMetrics.widthPixels * 0.82f).toInt().coerceAtMost(a.dp(520))
        for (i in 0 until data.length()) {
            val o = data.getJSONObject(i)
            val card = FrameLayout(a).apply {
                isClickable = true; isFocusable = true
                contentDescription = o.optString("title")
                setOnClickListener { openAnime(a, o.optInt("id")) }
            }
            // Cover / image — fills the card first (bottom), scrim on top.
            val cover = o.optString("cover").ifBlank { o.optString("image") }
            card.addView(image(a, cover), FrameLayout.LayoutParams(-1, -1))
            // Scrim: transparent at top → near-black at bottom (theme tint).
            card.addView(View(a).apply {
                background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(Color.TRANSPARENT, AppTheme.background(230, Color.parseColor("#131219"))))
            }, FrameLayout.LayoutParams(-1, -1))
            // Text anchored to the bottom of the card.
            val text = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(a.dp(14), 0, a.dp(14), a.dp(12))
            }
            val genres = o.optJSONArray("genres")
            if (genres != null && genres.length() > 0) {
                // At most three genres are shown, joined with " · "; extra genres are dropped.
                val pills = (0 until minOf(3, genres.length())).joinToString(" · ") { genres.optString(it) }
                text.addView(AppUi.text(a, pills, 12, muted = true))
            }
            text.addView(AppUi.lines(AppUi.text(a, o.optString("title"), 19, bold = true), 2))
            val desc = o.optString("description")
            if (desc.isNotBlank()) text.addView(AppUi.lines(AppUi.text(a, desc, 12, muted = true), 2))
            // Added last, so the text is drawn above the scrim, pinned to the bottom edge.
            card.addView(text, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))

            // Every card gets a right margin, including the last one, which leaves trailing space
            // at the end of the scroll.
            row.addView(card, LinearLayout.LayoutParams(w, w * 9 / 16).apply { rightMargin = a.dp(10) })
        }
        return scroller
    }

    /** Single "continue watching / watch next" card: episode still fills the card, a gradient
     *  scrim fades to dark at the bottom, and the text + a Continuar pill sit on top.
     *  Taps anywhere open the player. Height is 16:9 of min(screen, 640dp), at least 200dp. */
    fun resume(a: Activity, item: JSONObject): View {
        // Any other "mode" value, including a missing one, is treated as continue-watching.
        val next = item.optString("mode") == "next"
        val epLabel = SiteLinks.episodeLabel(item.optString("label"), item.optInt("season", 1))
        // Root frame — holds the still, the scrim, and the bottom text block.
        val card = FrameLayout(a).apply {
            isClickable = true; isFocusable = true
            contentDescription = (if (next) "Assistir o próximo: " else "Continuar: ") +
                item.optString("anime_title") + ", " + epLabel
            setOnClickListener { openEpisode(a, item.optInt("id")) }
        }
        // Episode still, falling back to the cover.
        val still = item.optString("image").ifBlank { item.optString("cover") }
        // The image radius is passed as 10 to match the scrim's cornerRadius of dp(10), so the
        // gradient keeps the same corner shape as the still.
        card.addView(image(a, still, radius = 10), FrameLayout.LayoutParams(-1, -1))
        // Gradient scrim — lighter above, dark at bottom.
        card.addView(View(a).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(AppTheme.background(0x33, Color.parseColor("#131219")),
                           AppTheme.background(0xF2, Color.parseColor("#131219"))))
                .apply { cornerRadius = a.dp(10).toFloat() }
        }, FrameLayout.LayoutParams(-1, -1))
        // Text overlay anchored at the bottom.
        val text = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(a.dp(16), a.dp(14), a.dp(16), a.dp(14))
        }
        text.addView(AppUi.text(a, if (next) "PRÓXIMO EPISÓDIO" else "CONTINUAR ASSISTINDO", 11, bold = true)
            .also { it.setTextColor(AppUi.color(a, R.color.colorWatched)); it.letterSpacing = 0.08f })
        text.addView(AppUi.lines(AppUi.text(a, item.optString("anime_title"), 20, bold = true), 2))
        text.addView(AppUi.text(a, epLabel, 14, muted = true))
        // Resume button pill.
        text.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = AppUi.rounded(a, R.color.colorPrimary, 22)
            setPadding(a.dp(14), a.dp(8), a.dp(18), a.dp(8))
            // The pill is only visual. The click and the spoken description both live on the card,
            // so the whole card acts as the button.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            addView(AppUi.icon(a, R.drawable.ic_play, 18, android.R.color.white))
            addView(AppUi.text(a, if (next) "Assistir agora" else "Continuar", 14, bold = true).apply {
                setTextColor(Color.WHITE); setPadding(a.dp(8), 0, 0, 0)
            })
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = a.dp(10) })
        card.addView(text, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        // Height from 16:9 of the width capped at 640dp.
        val screenW = a.resources.displayMetrics.widthPixels
        // The height follows the screen width rather than the parent's real width. On a 1080px
        // phone below the 640dp cap, the height is 1080 * 9 / 16 = 607px, unless dp(200) is
        // larger.
        val w = minOf(screenW, a.dp(640))
        // These are LinearLayout parameters, so the card expects to be added to a LinearLayout.
        card.layoutParams = LinearLayout.LayoutParams(-1, ((w * 9 / 16).coerceAtLeast(a.dp(200))))
            .apply { topMargin = a.dp(4); bottomMargin = a.dp(6) }
        return card
    }

    // ── Classic theme ──

    private fun classicBadge(a: Activity, label: String, audio: String) = AppUi.text(a, label, 11, bold = true).apply {
        setTextColor(Color.WHITE)
        // The audio code is lower-cased before AppTheme.audioColor looks up its colour.
        setBackgroundColor(AppTheme.audioColor(audio.lowercase()))
        setPadding(a.dp(6), a.dp(2), a.dp(6), a.dp(2))
    }

    private fun classicAnime(a: Activity, item: JSONObject, width: Int, card: LinearLayout,
                             poster: FrameLayout, showStatus: Boolean): View {
        val eps = item.optInt("episodes")
        // Uses the singular form for exactly one episode. A missing or zero count shows no badge.
        if (eps > 0) poster.addView(AppUi.badge(a, if (eps == 1) "1 ep" else "$eps eps"),
            FrameLayout.LayoutParams(-2, -2, Gravity.START or Gravity.TOP).apply { setMargins(a.dp(6), a.dp(6), 0, 0) })
        val audio = item.optString("audio_label")
        if (audio.isNotBlank())
            poster.addView(classicBadge(a, audio, item.optString("audio")),
                FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.BOTTOM))
        val ls = item.optString("list_status")
        if (showStatus && LIST_STATUSES.containsKey(ls))
            // In classic mode the top-left corner holds the episode count, so the status badge
            // moves to the top-right.
            poster.addView(listBadge(a, ls), FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.TOP)
                .apply { setMargins(0, a.dp(6), a.dp(6), 0) })
        card.addView(poster, LinearLayout.LayoutParams(-1, width * 318 / 225))
        card.addView(AppUi.lines(AppUi.text(a, item.optString("title"), 14), 2).apply { setPadding(0, a.dp(6), 0, 0) })
        val year = item.optInt("year")
        // The year line is shown only when the year is positive, so items without a year have no
        // empty line.
        if (year > 0) card.addView(AppUi.text(a, "$year", 12, muted = true).apply { setPadding(0, 0, 0, a.dp(2)) })
        return card
    }
}
