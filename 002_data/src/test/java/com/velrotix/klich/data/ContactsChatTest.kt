/*
 * Runs whole accounts against each other on a TestNet in a temporary directory. It covers contact
 * requests, decline and block, invite links, 1:1 chat across logout and sign-in, duplicate
 * merging, media transfer and auto-download, token transfers, and refusals. Most steps send and
 * then wait on a flow with await until the other side shows the result. net.cores keeps creation
 * order, so cores[1] is bob.
 */
package com.velrotix.klich.data

import com.velrotix.klich.common.model.Invite
import com.velrotix.klich.data.common.Result
import com.velrotix.klich.data.model.ContactStatus
import com.velrotix.klich.data.model.MessageStatus
import com.velrotix.klich.data.model.NickStatus
import com.velrotix.klich.data.model.Notice
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.random.Random
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/** Contacts, duplicates, 1:1 chat, media and tokens between accounts linked through the relay stand-in. */
class ContactsChatTest {
    @TempDir lateinit var tmp: File
    /**
     * lazy delays TestNet until the first test body runs, by which time JUnit has injected tmp.
     */
    private val net by lazy { TestNet(tmp) }

    @AfterEach fun close() = net.close()

    @Test fun contactRequestAcceptDeclineAndLinks() = runBlocking<Unit> {
        val a = net.account("alice")
        val b = net.account("bob")
        // UNDISPATCHED starts collecting at once, before requestContact runs, so the notice cannot
        // arrive before the collector.
        val request = async(start = CoroutineStart.UNDISPATCHED) { b.notices.filterIsInstance<Notice.ContactRequest>().await { true } }
        val accepted = async(start = CoroutineStart.UNDISPATCHED) { a.notices.filterIsInstance<Notice.ContactAccepted>().await { true } }
        assertEquals(ContactStatus.PENDING_OUT, a.requestContact(Invite.decode(b.inviteCode())!!)!!.status)
        assertEquals(Notice.ContactRequest(a.peerId, "alice"), request.await())
        assertEquals(ContactStatus.PENDING_IN, b.contacts[a.peerId]!!.status)
        b.accept(a.peerId)
        assertEquals(b.peerId, accepted.await().peerId)
        assertEquals(ContactStatus.ACCEPTED, a.contacts[b.peerId]!!.status)
        a.chats.await { l -> l.any { it.contact.peerId == b.peerId } }
        b.chats.await { l -> l.any { it.contact.peerId == a.peerId } }
        assertEquals("bob", a.nameOf(a.contacts[b.peerId]!!))
        // senderNick names bob's own messages and alice's messages alike in the chat with bob.
        assertEquals("bob", a.senderNick(b.peerId, b.peerId))
        assertEquals("alice", a.senderNick(b.peerId, a.peerId))

        // A decline drops the request, a block keeps the sender as BLOCKED.
        val c = net.account("carol")
        c.requestContact(a.myCard())
        a.contacts.state.await { l -> l.any { it.peerId == c.peerId } }
        a.decline(c.peerId)
        // A plain decline removes the contact entry entirely.
        assertEquals(null, a.contacts[c.peerId])
        // After the decline carol can ask again.
        c.requestContact(a.myCard())
        a.contacts.state.await { l -> l.any { it.peerId == c.peerId } }
        a.decline(c.peerId, block = true)
        assertEquals(ContactStatus.BLOCKED, a.contacts[c.peerId]!!.status)
        // Deleting the chat also drops the contact.
        a.deleteChat(b.peerId)
        assertEquals(null, a.contacts[b.peerId])

        // Links: the nick link once the nick is on the ledger, the web invite from a wss node.
        a.nickStatus.await { it == NickStatus.REGISTERED }
        // Once the nick is registered, the invite link is the nick link.
        assertEquals("https://invite.example/@alice", a.inviteLink())
        assertEquals(a.inviteLink(), a.nickLink())
        // Without a wss node, the full link is the raw invite code.
        assertEquals(a.inviteCode(), a.fullInviteLink())
        // The front query sets the host of the web link, and the fragment carries the relay's peer
        // id.
        a.addNode("wss://relay.example?front=cdn.example#${net.relay.identity.peerId}")
        val web = a.fullInviteLink()
        assertTrue(web.startsWith("https://cdn.example/i#"))
        assertEquals(a.myCard(), Invite.decode(web))
    }

    @Test fun chatOneToOne() = runBlocking<Unit> {
        val a = net.account("alice")
        val b = net.account("bob")
        net.contacts(a, b)
        val bob = b.peerId
        val note = async(start = CoroutineStart.UNDISPATCHED) { b.notices.filterIsInstance<Notice.NewMessage>().await { true } }
        // Surrounding spaces are trimmed, as the notice text shows.
        a.sendText(bob, " hi bob ")
        assertEquals(Notice.NewMessage(a.peerId, "alice", "hi bob"), note.await())
        a.messages.chat(bob).await { l -> l.single().status == MessageStatus.DELIVERED }
        b.markRead(a.peerId)
        a.messages.chat(bob).await { l -> l.single().status == MessageStatus.READ }
        // Bob goes offline; the relay carries the next message until he links again.
        net.cores[1].logout()
        a.sendText(bob, "later")
        val sent = a.messages.all(bob).single { it.text == "later" }
        // With bob away the message stays SENT until the relay delivers it.
        assertEquals(MessageStatus.SENT, sent.status)
        // Signing in again gives a new account object for bob.
        val b2 = (net.cores[1].signIn(PASSWORD.toCharArray()) as Result.Success).data
        b2.messages.chat(a.peerId).await { l -> l.any { it.id == sent.id } }
        a.messages.chat(bob).await { l -> l.single { it.id == sent.id }.status == MessageStatus.DELIVERED }

        // Edit, sticker with a reply, forward back, delete for everyone, clear for everyone.
        a.editMessage(bob, sent.id, "later, bob")
        b2.messages.chat(a.peerId).await { l -> l.any { it.text == "later, bob" && it.edited } }
        val got = b2.messages.get(a.peerId, sent.id)!!
        // replyRef takes the edited text.
        assertEquals("later, bob", b2.replyRef(got).text)
        b2.sendSticker(a.peerId, "😀", b2.replyRef(got))
        val st = a.messages.chat(bob).await { l -> l.any { it.type == "sticker" } }.first { it.type == "sticker" }
        assertEquals(sent.id, st.reply?.id)
        b2.forward(a.peerId, sent.id, a.peerId)
        // The forward carries the original author's nick.
        assertEquals("alice", a.messages.chat(bob).await { l -> l.any { it.fwd != null } }.first { it.fwd != null }.fwd)
        a.deleteMessages(bob, listOf(sent.id), forEveryone = true)
        // Of hi bob, later, the sticker and the forward, three stay once later is deleted.
        b2.messages.chat(a.peerId).await { l -> l.none { it.id == sent.id } && l.size == 3 }
        a.clearChat(bob, forEveryone = true)
        assertTrue(a.messages.all(bob).isEmpty())
        b2.messages.chat(a.peerId).await { it.isEmpty() }
    }

    @Test fun duplicatesAreOfferedAndMerged() = runBlocking<Unit> {
        val a = net.account("alice")
        val b = net.account("bob")
        net.contacts(a, b)
        // A second account claiming the same nick (no node, so it keeps "alice"), known to Bob by its card.
        val twin = (net.core("twin", emptyList()).signUp("alice", PASSWORD.toCharArray()) as Result.Success).data.myCard()
        b.requestContact(twin)
        b.sendText(twin.peerId, "old chat")
        // Waits until bob's ledger maps "alice" to a, which is needed for the duplicate search.
        b.ledger.heightFlow.await { b.ledger.lookup("alice")?.peerId == a.peerId }
        assertEquals(a.peerId, b.mergeCandidate(twin.peerId)?.peerId)
        assertEquals(listOf(twin.peerId to a.peerId), b.duplicates().map { it.first.peerId to it.second.peerId })
        b.resolveDuplicates(merge = true)
        assertEquals(null, b.contacts[twin.peerId])
        // Merging moves the twin's chat history into a's chat.
        assertTrue(b.messages.all(a.peerId).any { it.text == "old chat" })
        assertTrue(b.duplicates().isEmpty())
    }

    @Test fun mediaReachesPeerAndLoads() = runBlocking<Unit> {
        val a = net.account("alice")
        val b = net.account("bob")
        net.contacts(a, b)
        // Well over one burst of a link's byte allowance (16 MB), so the links must slow down, not drop.
        val bytes = Random(1).nextBytes(30_000_000)
        // Raises bob's auto-download limit to 50 MB, so a 30 MB file qualifies.
        net.cores[1].settings.update { it.copy(autoDownloadMb = 50) }
        a.sendMedia(b.peerId, "p.png", "image/png", bytes, 640, 480)
        val ref = b.messages.chat(a.peerId).await { l -> l.any { it.type == "media" } }.single().media!!
        assertEquals("image", ref.kind)
        // The sender keeps its own copy in the cache.
        assertContentEquals(bytes, a.cachedMedia(ref))
        // Bob's copy downloads by itself (auto-download) into the cache.
        assertContentEquals(bytes, flow { while (true) { emit(b.cachedMedia(ref)); delay(50) } }.await { it != null })
        // loadMedia returns the same bytes after the cache is filled.
        assertContentEquals(bytes, b.loadMedia(ref))
    }

    @Test fun tokensMoveBalance() = runBlocking<Unit> {
        val a = net.account("alice")
        val b = net.account("bob")
        net.contacts(a, b)
        // The relay's ledger credits a with 100 directly.
        net.relay.ledger.reward(a.peerId, 100)
        a.ledger.heightFlow.await { a.balance() == 100L }
        // 101 is more than the balance of 100.
        assertFailsWith<IllegalArgumentException> { a.sendTokens(b.peerId, 101) }
        a.sendTokens(b.peerId, 30)
        assertEquals(30L, b.messages.chat(a.peerId).await { l -> l.any { it.type == "tokens" } }.single().amount)
        // Both balances change only when the next ledger height arrives, 30 for b and 100 − 30 =
        // 70 for a.
        b.ledger.heightFlow.await { b.balance() == 30L }
        a.ledger.heightFlow.await { a.balance() == 70L }
    }

    @Test fun refusals() = runBlocking<Unit> {
        val a = net.account("alice")
        val b = net.account("bob")
        net.contacts(a, b)
        // To an unknown peer nothing is stored; from a not-yet-accepted peer nothing is kept (though acked).
        a.sendText("f".repeat(64), "lost")
        assertTrue(a.messages.all("f".repeat(64)).isEmpty())
        val c = net.account("carol")
        c.requestContact(a.myCard())
        a.contacts.state.await { l -> l.any { it.peerId == c.peerId } }
        c.sendText(a.peerId, "spam")
        // Carol sees DELIVERED even though alice dropped the message.
        c.messages.chat(a.peerId).await { l -> l.single().status == MessageStatus.DELIVERED }
        assertTrue(a.messages.all(c.peerId).isEmpty())
        // Someone else's message cannot be edited.
        a.sendText(b.peerId, "mine")
        val m = b.messages.chat(a.peerId).await { it.isNotEmpty() }.single()
        assertFailsWith<IllegalArgumentException> { b.editMessage(a.peerId, m.id, "yours") }
        // 20 messages per 10 s to one peer, then TooFastException.
        repeat(19) { a.sendText(b.peerId, "m$it") }
        assertFailsWith<TooFastException> { a.sendText(b.peerId, "one too many") }
        // Messages to oneself skip the rate limit.
        a.sendText(a.peerId, "the notepad has no limit")
    }
}
