/*
 * Exercises the coedit cryptography and merge core without a relay. It covers a keyring envelope
 * sealed for one device and signed by the owner, and invite metadata carried in a sealed box. It
 * also checks signed tickets against a key list and a clock, and two document replicas that swap
 * change entries and end with equal text.
 */
package com.bradania.latex.core.coedit

import com.bradania.latex.core.Base64URL
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class CoeditCoreTest {
    /**
     * Flips the lowest bit of one byte in a copy and leaves the original untouched.
     */
    private fun tampered(data: ByteArray, at: Int) = data.copyOf().also { it[at] = (it[at].toInt() xor 1).toByte() }

    @Test
    fun envelopeSealsAndSignsAndRefusesATamperedByte() {
        val owner = P256Key.generate()
        val device = P256Key.generate()
        val ring = CoeditKeyring.first(owner.publicKey).rotated()
        val envelope = CoeditEnvelope.make(ring, "p", "d", device.publicKey, owner.raw)
        assertEquals(ring, envelope.open("p", "d", device, owner.publicKey))

        val sealed = Base64URL.decode(envelope.sealed)!!
        val sig = Base64URL.decode(envelope.sig)!!
        // The last byte of the sealed box and one byte of the signature are flipped in turn.
        // Either change must make open throw.
        for (bad in listOf(
            envelope.copy(sealed = Base64URL.encode(tampered(sealed, sealed.size - 1))),
            envelope.copy(sig = Base64URL.encode(tampered(sig, 5))),
        )) {
            assertThrows(CoeditCryptoError::class.java) { bad.open("p", "d", device, owner.publicKey) }
        }
        // Another device cannot open it; a box altered anywhere is refused even before any signature.
        assertThrows(CoeditCryptoError::class.java) { envelope.open("p", "d", P256Key.generate(), owner.publicKey) }
        assertThrows(CoeditCryptoError::class.java) { CoeditCrypto.openSealed(tampered(sealed, 70), device, "x") }
        val context = CoeditEnvelope.context("p", "d", ring.epoch)
        // The signature covers the context built from project, device and epoch together with the
        // sealed bytes. It therefore verifies only against the untouched box.
        assertTrue(CoeditCrypto.verify(sig, CoeditCrypto.signed(context, sealed), owner.publicKey))
        assertFalse(CoeditCrypto.verify(sig, CoeditCrypto.signed(context, tampered(sealed, 0)), owner.publicKey))

        val invite = CoeditInvite.make(CoeditID.make())
        val meta = CoeditInviteMeta("Thesis", "a@b.c", owner.publicKey)
        val box = invite.sealMeta(meta)
        // The invite parsed back from its link alone can still open the box.
        assertEquals(meta, CoeditInvite.parse(invite.link)!!.openMeta(box))
        val altered = Base64URL.encode(tampered(Base64URL.decode(box)!!, 20))
        assertThrows(CoeditCryptoError::class.java) { invite.openMeta(altered) }
    }

    /**
     * Builds a dotted ticket: the base64url header and claims, then an ES256 signature over that
     * text made with the given key.
     */
    private fun ticket(key: P256Key, exp: Long): String {
        val header = Base64URL.encode("""{"alg":"ES256","kid":"test"}""".toByteArray())
        val eml = CoeditTicket.emailHash("u1", "A@B.c")
        val claims = """{"aud":"bradania-coedit","sub":"u1","plan":"plus","eml":"$eml","exp":$exp}"""
        val input = "$header.${Base64URL.encode(claims.toByteArray())}"
        return "$input.${Base64URL.encode(CoeditCrypto.sign(input.toByteArray(), key.raw))}"
    }

    @Test
    fun ticketFromTheTestKeyIsVerifiedAndAnExpiredOneRefused() {
        val key = P256Key.generate()
        val keys = listOf(CoeditTicket.Key("test", key.publicKey))
        val now = Instant.parse("2026-12-01T00:00:00Z")
        val valid = ticket(key, now.epochSecond + 600)
        assertEquals("u1", CoeditTicket.verify(valid, keys, now).claims.sub)
        assertTrue(CoeditTicket.vouches(valid, "u1", " a@b.C ", keys))
        assertFalse(CoeditTicket.vouches(valid, "u1", "other@b.c", keys))

        val expired = assertThrows(CoeditTicket.Problem::class.java) {
            CoeditTicket.verify(ticket(key, now.epochSecond - 1), keys, now)
        }
        assertEquals(CoeditTicket.Problem.Kind.EXPIRED, expired.kind)
        val forged = assertThrows(CoeditTicket.Problem::class.java) {
            // A fresh key signs a ticket whose kid still names the listed key. The ticket fails on
            // the signature check.
            CoeditTicket.verify(ticket(P256Key.generate(), now.epochSecond + 600), keys, now)
        }
        assertEquals(CoeditTicket.Problem.Kind.SIGNATURE, forged.kind)
    }

    @Test
    fun twoReplicasEditingOneFileMergeToTheSameText() {
        val a = CoeditDocuments.create()
        a.addText("main.tex", "Hello world.\n")
        val b = CoeditDocuments.load(a.saved())
        val id = b.files.single().id

        val fromA = a.setText(id, "Hello brave world.\n")!!
        val fromB = listOf(b.setText(id, "Hello world. Bye.\n")!!, b.rename(id, "paper.tex"))
        assertEquals(setOf(id), b.apply(fromA).texts)
        // The two edits and the rename touch different places. Both replicas end with the inserted
        // word, the appended sentence and the new path.
        for (entry in fromB) a.apply(entry)

        assertEquals("Hello brave world. Bye.\n", a.text(id))
        assertEquals(a.text(id), b.text(id))
        assertEquals(listOf("paper.tex"), a.files.map { it.path })
    }
}
