/*
 * Robolectric tests of CommunityActivity, reached the way a user would: comments from the episode
 * player, and the photo from the account screen. Native graphics mode lets Bitmap encoding and
 * BitmapFactory decoding work on real pixels.
 */
package com.renvoro.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.android.material.textfield.TextInputEditText
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommunityActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun stand() = Stand.start()

    @Test fun commentsOfAnEpisodeArePostedAndListed() {
        Stand.account()
        val home = Stand.open(MainActivity::class.java)
        Cards.openEpisode(home, 103)
        val player = Stand.next(home)
        Stand.click("Comentários")
        Stand.next(player)
        Stand.click("Enviar")
        // An empty send must show the server's message in status.
        Stand.waitText("Escreva um comentário antes de enviar.")
        // nanoTime keeps the text unique, so the later search can't match an older comment.
        val text = "Que episódio! ${System.nanoTime()}"
        Stand.until { Stand.views().filterIsInstance<TextInputEditText>().firstOrNull() }.setText(text)
        Stand.click("Enviar")
        // "Teste · agora" is the header of the newly inserted comment row.
        Stand.until { Stand.texts().takeIf { "Teste · agora" in it && text in it } }
        // Opening the episode and its comments again checks that the comment comes back in the
        // server's list.
        Cards.openEpisode(home, 103)
        Stand.next(home)
        Stand.click("Comentários")
        Stand.next(Stand.screen!!)
        Stand.waitText(text)
    }

    @Test fun pickedPhotoIsShrunkAndUploaded() {
        Stand.account()
        val home = Stand.open(MainActivity::class.java)
        Stand.click("Conta")
        Stand.click("Foto do perfil")
        val profile = Stand.next(home)
        Stand.click("Trocar foto")
        // A 2400x1200 PNG, large enough that the upload must shrink it.
        val picture = ByteArrayOutputStream().also { Bitmap.createBitmap(2400, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = Uri.parse("content://com.renvoro.test/photo.png")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(picture) }
        val pick = shadowOf(profile).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val text = Uri.parse("content://com.renvoro.test/notes.txt")
        shadowOf(app.contentResolver).registerInputStreamSupplier(text) { ByteArrayInputStream("não é foto".toByteArray()) }
        // The picker first returns a text file; decoding it must fail with the invalid-image
        // message.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(text))
        Stand.waitText("Escolha uma imagem válida.")
        Stand.click("Trocar foto")
        shadowOf(profile).receiveResult(shadowOf(profile).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        Stand.waitText("Foto atualizada.")
        val avatar = runBlocking { Api(app).call("me") }.getJSONObject("user").getString("avatar")
        // The stored avatar is downloaded and only its bounds are decoded. It must be a JPEG of
        // 600x300, a quarter of each side, keeping the 2:1 shape.
        AppNetwork.client.newCall(Request.Builder().url(avatar).build()).execute().use {
            val bytes = it.body!!.bytes()
            val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, size)
            assertTrue("${it.code} ${size.outMimeType} ${size.outWidth}x${size.outHeight} ${bytes.size}", it.isSuccessful && size.outMimeType == "image/jpeg" && size.outWidth == 600 && size.outHeight == 300)
        }
    }
}
