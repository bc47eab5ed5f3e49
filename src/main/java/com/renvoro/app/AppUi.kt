/*
 * Builds the app's Android views in code, with no layout files. dp() and color() feed rounded(),
 * which supplies the backgrounds for text, buttons, chips, badges, sections, rows and the screen
 * frame. Every colour goes through color(), so an AppTheme override replaces a resource value
 * wherever it is used. Most helpers return a configured view that is not yet attached to a parent.
 * section, field, row and screen assemble their own children, and the caller then fills the
 * returned Screen's content and status.
 */
package com.renvoro.app

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

object AppUi {

    /**
     * Multiplies by the display density and truncates toward zero, so dp(c, 3) at density 1.5
     * gives 4.5 and then 4.
     */
    fun dp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density).toInt()

    fun color(c: Context, id: Int): Int {
        // A null from AppTheme.color means no override for this id, and the id is then resolved as
        // a normal colour resource through ContextCompat.
        return AppTheme.color(id) ?: ContextCompat.getColor(c, id)
    }

    /**
     * radius is in dp. A strokeId of 0 means no border; any other id draws a 1 dp border in that
     * colour.
     */
    fun rounded(c: Context, colorId: Int, radius: Int = 6, strokeId: Int = 0): GradientDrawable {
        return GradientDrawable().apply {
            cornerRadius = dp(c, radius).toFloat()
            setColor(color(c, colorId))
            if (strokeId != 0) setStroke(dp(c, 1), color(c, strokeId))
        }
    }

    /**
     * soft picks the colorSoft fill instead of the card background; there is never a stroke.
     */
    fun surface(c: Context, radius: Int = 6, soft: Boolean = false): GradientDrawable {
        return rounded(c, if (soft) R.color.colorSoft else R.color.colorCardBackground, radius)
    }

    /**
     * size is applied through the textSize property, which TextView treats as scaled sp units.
     * muted chooses the secondary text colour.
     */
    fun text(c: Context, value: String, size: Int = 15, bold: Boolean = false, muted: Boolean = false): TextView {
        return TextView(c).apply {
            text = value
            textSize = size.toFloat()
            setTextColor(color(c, if (muted) R.color.colorTextSecondary else R.color.colorTextPrimary))
            typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
            // Adds 3 dp above and below the text, which spaces out stacked labels such as a row's
            // title and subtitle.
            setPadding(0, dp(c, 3), 0, dp(c, 3))
        }
    }

    /**
     * Mutates and returns the same view, so it can wrap a text(...) call inline, as screen does
     * for the header title.
     */
    fun lines(view: TextView, max: Int): TextView {
        view.maxLines = max
        view.ellipsize = TextUtils.TruncateAt.END
        return view
    }

    /**
     * The size is fixed through LinearLayout params, so the icon is only sized as intended inside
     * a LinearLayout parent.
     */
    fun icon(c: Context, id: Int, size: Int = 24, tint: Int = R.color.colorAccent): ImageView {
        return ImageView(c).apply {
            setImageResource(id)
            imageTintList = ColorStateList.valueOf(color(c, tint))
            layoutParams = LinearLayout.LayoutParams(dp(c, size), dp(c, size))
            // Icons are decorative here. Rows carry their own contentDescription, and the back
            // button sets its own label.
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }

    /**
     * Only the background varies: primary uses colorPrimary, and any other button uses colorSoft.
     * The text is always colorTextPrimary.
     */
    fun button(c: Context, title: String, iconId: Int = 0, primary: Boolean = false, action: () -> Unit): MaterialButton {
        return styledButton(
            c,
            title,
            iconId,
            if (primary) R.color.colorPrimary else R.color.colorSoft,
            R.color.colorTextPrimary,
            action
        )
    }

    fun styledButton(
        c: Context,
        title: String,
        iconId: Int,
        backgroundId: Int,
        textId: Int,
        action: () -> Unit
    ): MaterialButton {
        return MaterialButton(c).apply {
            text = title
            isAllCaps = false
            textSize = 14f
            // The 44 dp minimum height plus 2 dp top and bottom insets keep the tap target at a
            // uniform height across buttons.
            cornerRadius = dp(c, 4)
            minHeight = dp(c, 44)
            insetTop = dp(c, 2)
            insetBottom = dp(c, 2)
            setPadding(dp(c, 14), 0, dp(c, 14), 0)
            backgroundTintList = ColorStateList.valueOf(color(c, backgroundId))
            setTextColor(color(c, textId))
            // An iconId of 0 means no icon. An icon is tinted with the text colour and placed at
            // the start of the text, so both read as one unit.
            if (iconId != 0) {
                setIconResource(iconId)
                iconSize = dp(c, 18)
                iconTint = ColorStateList.valueOf(color(c, textId))
                iconGravity = MaterialButton.ICON_GRAVITY_TEXT_START
            }
            setOnClickListener { action() }
        }
    }

    fun chip(c: Context, title: String, selected: Boolean = false, action: () -> Unit): TextView {
        return TextView(c).apply {
            text = title
            textSize = 13f
            gravity = Gravity.CENTER
            setTextColor(color(c, R.color.colorTextPrimary))
            // Radius 20 makes a pill. A selected chip is filled with colorPrimary and has no
            // border; an unselected one uses the page background with a colorStroke outline.
            background = if (selected) rounded(c, R.color.colorPrimary, 20) else rounded(c, R.color.colorBackground, 20, R.color.colorStroke)
            setPadding(dp(c, 14), dp(c, 7), dp(c, 14), dp(c, 7))
            isClickable = true
            isFocusable = true
            setOnClickListener { action() }
        }
    }

    /**
     * Uses small white text on a colorBadge fill with nearly square corners (2 dp).
     */
    fun badge(c: Context, value: String): TextView {
        return TextView(c).apply {
            text = value
            textSize = 10f
            setTextColor(color(c, android.R.color.white))
            background = rounded(c, R.color.colorBadge, 2)
            setPadding(dp(c, 7), dp(c, 2), dp(c, 7), dp(c, 2))
        }
    }

    /**
     * The link that opens more content appears only when more is non-null. The title gets weight
     * 1, so it takes the free width and pushes the link to the end.
     */
    fun section(c: Context, title: String, more: (() -> Unit)? = null): LinearLayout {
        return LinearLayout(c).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(c, 18), 0, dp(c, 8))
            // The classic branch draws a 4 x 20 dp bar before the title instead of an icon.
            if (AppTheme.classic) {
                addView(View(c).apply {
                    // AppTheme.extra is asked for a "section" colour, with the accent colour
                    // passed as the default value.
                    setBackgroundColor(AppTheme.extra("section", color(c, R.color.colorAccent)))
                }, LinearLayout.LayoutParams(dp(c, 4), dp(c, 20)))
                addView(
                    text(c, title, 17, true).apply {
                        setPadding(dp(c, 10), 0, 0, 0)
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                )
                if (more != null) addView(
                    text(c, "Ver todos", 13).apply {
                        setPadding(dp(c, 10), dp(c, 6), 0, dp(c, 6))
                        isClickable = true
                        isFocusable = true
                        setOnClickListener { more() }
                    }
                )
            } else {
                // The other branch uses an 18 dp plus icon and shows the link as a filled pill.
                addView(icon(c, R.drawable.ic_plus, 18, R.color.colorAccent))
                addView(text(c, title, 17, true).apply { setPadding(dp(c, 8), 0, 0, 0) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                if (more != null) addView(
                    TextView(c).apply {
                        text = "+  Ver mais"
                        textSize = 13f
                        setTextColor(color(c, R.color.colorTextPrimary))
                        background = rounded(c, R.color.colorPrimary, 20)
                        setPadding(dp(c, 12), dp(c, 5), dp(c, 12), dp(c, 5))
                        isClickable = true
                        isFocusable = true
                        setOnClickListener { more() }
                    }
                )
            }
        }
    }

    /**
     * Returns both views: the layout is what gets added to a parent, and the edit is what the
     * caller reads text from.
     */
    fun field(c: Context, hint: String, password: Boolean = false): Pair<TextInputLayout, TextInputEditText> {
        val box = TextInputLayout(c).apply {
            this.hint = hint
            boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_OUTLINE
            setBoxCornerRadii(dp(c, 6).toFloat(), dp(c, 6).toFloat(), dp(c, 6).toFloat(), dp(c, 6).toFloat())
            setBoxStrokeColor(color(c, R.color.colorAccent))
            // For passwords, the end icon lets the user toggle the masking set by the input type
            // below.
            if (password) endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, dp(c, 6), 0, dp(c, 6))
            }
        }
        val edit = TextInputEditText(c).apply {
            setSingleLine()
            setTextColor(color(c, R.color.colorTextPrimary))
            inputType = if (password) {
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            } else {
                InputType.TYPE_CLASS_TEXT
            }
        }
        // The edit is added as a child so the outline box and floating hint wrap it.
        box.addView(edit)
        return box to edit
    }

    /**
     * iconId sets only the leading icon. The trailing arrow is always ic_next, tinted with the
     * secondary text colour.
     */
    fun row(c: Context, title: String, subtitle: String = "", iconId: Int = R.drawable.ic_next, action: () -> Unit): LinearLayout {
        return LinearLayout(c).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(c, 14), dp(c, 12), dp(c, 12), dp(c, 12))
            background = surface(c)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, dp(c, 8)) }
            addView(icon(c, iconId))
            addView(LinearLayout(c).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(c, 14), 0, dp(c, 8), 0)
                addView(text(c, title, 15, true))
                // An empty subtitle adds no second line, so the row shrinks to just its title.
                if (subtitle.isNotEmpty()) addView(text(c, subtitle, 12, muted = true))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(icon(c, R.drawable.ic_next, 18, R.color.colorTextSecondary))
            isClickable = true
            isFocusable = true
            // Screen readers hear the whole row as one item: title "A" with subtitle "B" is read
            // as "A. B".
            contentDescription = if (subtitle.isEmpty()) title else "$title. $subtitle"
            setOnClickListener { action() }
        }
    }

    /** The parts of a [screen]: root, header title, status line, and the scrolled content. */
    class Screen(val root: LinearLayout, val title: TextView, val status: TextView, val scroll: ScrollView, val content: LinearLayout)

    /**
     * Screen frame of the player's kind: the root (system bars kept as padding), the header with
     * back and a one-line title, a status line, and a vertical content list in a scroll view.
     */
    fun screen(a: Activity, title: String, back: () -> Unit): Screen {
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(color(a, R.color.colorBackground)) }
        /**
         * Pads the root by the system-bar insets so the header and content are not drawn under the
         * status or navigation bars.
         */
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val b = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(b.left, b.top, b.right, b.bottom)
            // Returns the insets unconsumed, so child views can still receive them.
            insets
        }
        val top = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(color(a, R.color.colorHeader)) }
        top.addView(ImageButton(a).apply {
            setImageResource(R.drawable.ic_back)
            imageTintList = ColorStateList.valueOf(color(a, R.color.colorTextPrimary))
            setBackgroundColor(android.graphics.Color.TRANSPARENT)
            contentDescription = "Voltar"
            setOnClickListener { back() }
        }, LinearLayout.LayoutParams(dp(a, 48), dp(a, 52)))
        /**
         * The title is limited to one line and ends with an ellipsis, so a long title cannot grow
         * the header.
         */
        val name = lines(text(a, title, 17, true), 1)
        top.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(top)
        /**
         * Starts empty; callers set the status text later through Screen.status.
         */
        val status = text(a, "", 13, muted = true).apply { setPadding(dp(a, 14), dp(a, 6), dp(a, 14), dp(a, 2)) }
        root.addView(status)
        val content = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(a, 16), dp(a, 4), dp(a, 16), dp(a, 16)) }
        val scroll = ScrollView(a).apply { addView(content) }
        /**
         * -1 is MATCH_PARENT. A height of 0 with weight 1 makes the scroll view fill whatever
         * height the header and status line leave.
         */
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        /**
         * The title TextView is returned so the caller can change the header text after the screen
         * is built.
         */
        return Screen(root, name, status, scroll, content)
    }
}
