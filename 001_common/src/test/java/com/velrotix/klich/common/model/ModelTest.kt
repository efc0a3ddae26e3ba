/*
 * Checks invite links and group update rules. Invite.decode must return the card that encode was
 * given, whatever the link form. It must return null for a card altered after signing or for an
 * unreadable payload. GroupRules.canApply is tried on a creation from null and on updates from v1,
 * with the sender playing owner, admin, member or stranger.
 */
package com.velrotix.klich.common.model

import com.velrotix.klich.common.MemIdentity
import com.velrotix.klich.common.b64url
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ModelTest {

    @Test fun inviteEncodeDecode() {
        val card = ContactCard.create(MemIdentity(), "alice", listOf("ws://127.0.0.1:1"))
        val link = Invite.encode(card)
        assertTrue(link.startsWith("o2://add/"))
        assertEquals(card, Invite.decode(link))
        // decode also takes leading whitespace and the klich scheme.
        assertEquals(card, Invite.decode(" " + link.replace("o2://", "klich://")))
        assertEquals(card, Invite.decode(Invite.webLink(card, "https://example.org/")))
        // A bare payload without a prefix decodes as well.
        assertEquals(card, Invite.decode(link.removePrefix("o2://add/")))
    }

    @Test fun inviteRejectsForgedCards() {
        val card = ContactCard.create(MemIdentity(), "alice", emptyList())
        // Builds a link directly from an edited card, so the card's signature is not made again.
        fun enc(c: ContactCard) = "o2://add/" + wireJson.encodeToString(ContactCard.serializer(), c).toByteArray().b64url()
        // Changing the nick after signing makes decode return null.
        assertNull(Invite.decode(enc(card.copy(nick = "mallory"))))
        assertNull(Invite.decode(enc(card.copy(peerId = MemIdentity().peerId))))
        // A payload that is not valid encoding returns null rather than throwing.
        assertNull(Invite.decode("o2://add/!!"))
    }

    /**
     * Each member uses its id as its nick as well.
     */
    private fun m(id: String, role: String = "member") = GroupMember(id, id, "s", "e", role)
    private fun g(vararg ms: GroupMember, version: Long = 1, by: String = "o", title: String = "Team", id: String = "g1") =
        GroupState(id, title, members = ms.toList(), version = version, updatedBy = by, updatedAt = 0)

    @Test fun groupRules() {
        val v1 = g(m("o", "owner"), m("a", "admin"))
        assertTrue(GroupRules.canApply(null, v1, "o"))
        // The owner demotes an admin and adds a member in one step.
        assertTrue(GroupRules.canApply(v1, g(m("o", "owner"), m("a", "member"), m("x"), version = 2), "o"))
        // An admin adds a plain member, with updatedBy naming that admin.
        assertTrue(GroupRules.canApply(v1, g(m("o", "owner"), m("a", "admin"), m("x"), version = 2, by = "a"), "a"))
    }

    @Test fun groupRuleErrors() {
        val v1 = g(m("o", "owner"), m("a", "admin"), m("x"))
        fun ok(next: GroupState, sender: String = "o") = GroupRules.canApply(v1, next, sender)
        // Invariants of any version.
        assertFalse(ok(g(m("o", "owner"), m("a", "owner"), version = 2)))
        assertFalse(ok(g(m("o", "owner"), version = 2, title = " ")))
        // A title of 65 characters is over the limit.
        assertFalse(ok(g(m("o", "owner"), version = 2, title = "t".repeat(65))))
        // Two hundred and one members are over the cap.
        assertFalse(ok(g(m("o", "owner"), *Array(200) { m("m$it") }, version = 2)))
        // Creation must be by an admin of the new state who signed it.
        assertFalse(GroupRules.canApply(null, v1, "x"))
        // The updatedBy field must name the sender.
        assertFalse(GroupRules.canApply(null, v1.copy(updatedBy = "a"), "o"))
        // Updates: same group, a growing version, a fixed owner.
        assertFalse(ok(v1))
        assertFalse(ok(v1.copy(id = "g2", version = 2)))
        // Swapping the owner is refused.
        assertFalse(ok(g(m("a", "owner"), m("o", "admin"), version = 2)))
        // An admin may only add or remove plain members; a member or stranger writes nothing.
        assertFalse(ok(g(m("o", "owner"), m("a", "admin"), m("x", "admin"), version = 2), "a"))
        // Removing an admin, itself included, goes beyond an admin's rights.
        assertFalse(ok(g(m("o", "owner"), m("x"), version = 2), "a"))
        // Removing plain member x is within an admin's rights.
        assertTrue(ok(g(m("o", "owner"), m("a", "admin"), version = 2), "a"))
        assertFalse(ok(v1.copy(version = 2), "x"))
    }
}
