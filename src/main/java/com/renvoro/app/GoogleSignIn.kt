/*
 * Requests a Sign in with Google credential through Credential Manager and turns each outcome into
 * a Result. A Google ID token credential becomes Token, a user-dismissed prompt becomes Cancelled,
 * and any other credential type or failure becomes Unavailable.
 */
package com.renvoro.app

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.CancellationException

/** Retrieves a Google ID token through the Android Credential Manager. */
object GoogleSignIn {
    sealed class Result {
        class Token(val idToken: String) : Result()
        object Cancelled : Result()
        object Unavailable : Result()
    }

    suspend fun idToken(activity: Activity, serverClientId: String) = try {
        val option = GetSignInWithGoogleOption.Builder(serverClientId).build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val response = CredentialManager.create(activity).getCredential(activity, request)
        val credential = response.credential
        // Only a CustomCredential of the Google ID token type is parsed, and any other returned
        // credential maps to Unavailable.
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            Result.Token(GoogleIdTokenCredential.createFrom(credential.data).idToken)
        } else {
            Result.Unavailable
        }
    } catch (_: GetCredentialCancellationException) {
        Result.Cancelled
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Throwable) {
        Result.Unavailable
    }
}
