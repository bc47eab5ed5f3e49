/*
 * Shares or copies links, but only those SiteLinks.isSitePage accepts; other URLs are silently
 * ignored. If no app can handle the share chooser, the link is copied to the clipboard instead.
 */
package com.renvoro.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast

object Share {
    fun send(activity: Activity, title: String, url: String) {
        if (!SiteLinks.isSitePage(url)) return
        try {
            activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, title)
                // The title is sent as the subject and is also put before the URL in the text.
                putExtra(Intent.EXTRA_TEXT, "$title\n$url")
            }, "Compartilhar"))
        } catch (_: ActivityNotFoundException) {
            // copy runs the site check again before it writes to the clipboard.
            copy(activity, url)
        }
    }

    fun copy(activity: Activity, url: String) {
        if (!SiteLinks.isSitePage(url)) return
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Link", url))
        Toast.makeText(activity, "Link copiado", Toast.LENGTH_SHORT).show()
    }
}
