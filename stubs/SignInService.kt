// Stand-in for the sign-in service that AidaViewModel.login calls; a sign-in service is not rebuilt
// here. An e-mail with an @ and a non-blank password sign in; the uid is derived from the e-mail.
package com.zenbevo.aida.stubs

import java.util.UUID

object SignInService {
    /** The user's uid, or null when the sign-in is refused. */
    fun signIn(email: String, password: String): String? {
        val e = email.trim().lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+").matches(e) || password.isBlank()) return null
        return UUID.nameUUIDFromBytes(e.toByteArray()).toString()
    }
}
