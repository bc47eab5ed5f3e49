package com.renvoro.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the device's credential service (its Google account), which Robolectric's
 * CredentialManager lacks: a shadow registered in robolectric.properties that answers a "Sign in
 * with Google" request with one Google ID token credential for one stand-in account, set by
 * -Drenvoro.google.email and -Drenvoro.google.name. The token is shaped as an unsigned JWT whose
 * claims carry that account and, as "aud", the server client id that the request asked for; the
 * stand-in site reads the claims as they are. No Google service is reached.
 */
@Implements(value = CredentialManager::class, minSdk = 34)
class GoogleAccountStandIn {
    @Implementation
    protected fun getCredential(
        context: Context, request: GetCredentialRequest, cancel: CancellationSignal?, executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = GetSignInWithGoogleOption.createFrom(request.credentialOptions.first().credentialRetrievalData)
        val email = System.getProperty("renvoro.google.email", "conta.google@renvoro.test")
        val name = System.getProperty("renvoro.google.name", "Conta Google")
        val claims = JSONObject().put("email", email).put("name", name).put("aud", option.serverClientId)
        val part = { json: String -> Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
        val token = part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(claims.toString()) + "."
        val data = GoogleIdTokenCredential.Builder().setId(email).setDisplayName(name).setIdToken(token).build().data
        executor.execute { callback.onResult(GetCredentialResponse(Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, data))) }
    }
}
