// The README example: two accounts, each in its own temporary folder, list one relay node, become
// contacts by invite and exchange a text message. It calls KlichCore and Session as an app would.
package com.velrotix.klich.example

import com.velrotix.klich.common.model.Invite
import com.velrotix.klich.data.KlichCore
import com.velrotix.klich.data.Session
import com.velrotix.klich.data.common.Result
import com.velrotix.klich.data.model.ContactStatus
import com.velrotix.klich.data.requestContact
import java.nio.file.Files
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.Path.Companion.toOkioPath

/** `<relay address>`, as the relay stand-in prints it: `ws://127.0.0.1:<port>#<peerId>`. */
fun main(args: Array<String>) {
    // Exactly one argument is required; otherwise the usage line goes to stderr and the process
    // exits with status 2.
    val relay = args.singleOrNull() ?: run { System.err.println("usage: klich-example <relay address>"); exitProcess(2) }
    // Each account gets its own temporary folder, so the two cores keep separate vaults and
    // stores.
    val dirs = List(2) { Files.createTempDirectory("klich-example").toFile() }
    // Both cores list the given relay as their only default node.
    val cores = dirs.map { KlichCore(it.toOkioPath(), "example", defaultNodes = listOf(relay)) }
    try {
        runBlocking {
            // One 120-second deadline covers sign-up, linking, the contact exchange and both
            // messages.
            withTimeout(120_000) {
                // Sign up both and wait until each is linked to the relay.
                val (alice, bob) = cores.zip(listOf("alice", "bob")).map { (core, nick) ->
                    when (val r = core.signUp(nick, "password-1".toCharArray())) {
                        is Result.Success -> r.data
                        is Result.Error -> throw r.exception
                    }
                }
                // Suspends on each session's network state until it reports at least one node
                // link.
                for (s in listOf(alice, bob)) s.netState.first { it.nodes > 0 }
                println("alice and bob are linked to $relay")

                // Alice asks Bob by his invite code; Bob accepts the request.
                alice.requestContact(Invite.decode(bob.inviteCode())!!)
                // Bob must see Alice's request in his contact list before accept can refer to her
                // peer id.
                bob.contacts.state.first { l -> l.any { it.peerId == alice.peerId } }
                bob.accept(alice.peerId)
                // Alice waits until Bob's entry turns ACCEPTED, which requires Bob's acceptance to
                // reach her through the relay.
                alice.contacts.state.first { l -> l.any { it.peerId == bob.peerId && it.status == ContactStatus.ACCEPTED } }
                println("alice and bob are contacts")

                alice.sendText(bob.peerId, "Hello, Bob! Greetings from Alice.")
                val got = received(bob, alice.peerId)
                println("bob received from ${got.first}: ${got.second}")

                bob.sendText(alice.peerId, "Hi Alice, got it.")
                val back = received(alice, bob.peerId)
                println("alice received from ${back.first}: ${back.second}")
            }
        }
    } finally {
        // Runs even after a timeout or failure, so both sessions are logged out and the temporary
        // folders are removed.
        cores.forEach { it.logout() }
        dirs.forEach { it.deleteRecursively() }
    }
    exitProcess(0)
}

/** Waits for the first text from [from] in [s]'s chat list: (sender's nick, text). */
private suspend fun received(s: Session, from: String): Pair<String, String> {
    // Waits for a chat list in which the chat with from has a last message that s did not send,
    // then takes that chat. mine must be exactly false, not null.
    val chat = s.chats.first { l -> l.any { it.contact.peerId == from && it.last?.mine == false } }.first { it.contact.peerId == from }
    // Text that is null becomes an empty string.
    return chat.contact.nick to chat.last!!.text.orEmpty()
}
