/*
 * Checks Ledger, which takes blocks only from the validator set given at construction and applies
 * their transactions to nick, balance and nonce state. The block helper hashes and signs a block
 * in place of a validator. The tx and register helpers read the sender's next nonce from the
 * ledger when they are called. So when several transactions from one sender are built before one
 * commit, each one after the first needs an explicit nonce.
 */
package com.velrotix.klich.common.ledger

import com.velrotix.klich.common.MemIdentity
import com.velrotix.klich.common.b64
import com.velrotix.klich.common.now
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LedgerTest {
    private val v = MemIdentity()
    private val a = MemIdentity()
    private val b = MemIdentity()
    private val ledger = Ledger(setOf(v.peerId))

    /** Builds and signs the next block as a validator would. */
    private fun block(txs: List<Tx>, by: MemIdentity = v, height: Long = ledger.height + 1, prev: String = ledger.tipHash): Block {
        // Only the genesis block, at height 0, lists validators, and later blocks pass an empty
        // list.
        val blk = Block(height, prev, now(), by.peerId, b64(by.sigPub), txs, if (height == 0L) listOf(v.peerId) else emptyList())
        val h = blk.computeHash()
        // The signature covers the bytes of the hash string, so changing a hashed field afterwards
        // breaks the hash check.
        return blk.copy(hash = h, sig = b64(by.sign(h.toByteArray())))
    }

    private fun tx(me: MemIdentity, type: String, body: String, nonce: Long = ledger.nonce(me.peerId) + 1) =
        Tx.create(me, type, nonce, body)

    private fun register(me: MemIdentity, nick: String, nonce: Long = ledger.nonce(me.peerId) + 1) =
        tx(me, "register", """{"nick":"$nick","encPub":"${b64(me.encPub)}"}""", nonce)

    private fun commit(vararg txs: Tx) = assertTrue(ledger.append(block(txs.toList())))

    @Test fun appendAndRegister() {
        // Both registers are built before the commit, so the second one needs nonce 2 explicitly.
        commit(register(a, "alice"), register(a, "alice2", nonce = 2))
        commit()
        // Two blocks give height 1, so genesis is height 0 and an empty ledger sits one below it.
        assertEquals(1, ledger.height)
        assertEquals(2, ledger.blocksFrom(0, 10).size)
        assertEquals(ledger.tipHash, ledger.blocksFrom(1, 1).single().hash)
        assertTrue(ledger.blocksFrom(0, 1).single().signedByValidator())
        // Lookup ignores case: "Alice" finds "alice".
        assertEquals(a.peerId, ledger.lookup("Alice")?.peerId)
        // nickOf returns the first nick registered, while nicksOf lists them all in order.
        assertEquals("alice", ledger.nickOf(a.peerId))
        assertEquals(listOf("alice", "alice2"), ledger.nicksOf(a.peerId))
        // A leading @ in the prefix is ignored, and 5 caps the number of results.
        assertEquals(listOf("alice", "alice2"), ledger.nicksStarting("@al", 5).map { it.nick })
        assertEquals(2, ledger.nonce(a.peerId))
    }

    @Test fun rewardAndTransfer() {
        // Only the validator may reward, and this reward credits a with 100.
        commit(tx(v, "reward", """{"to":"${a.peerId}","amount":100,"reason":"relay"}"""))
        commit(tx(a, "transfer", """{"to":"${b.peerId}","amount":30}"""))
        // 100 − 30 = 70 stays with a.
        assertEquals(70, ledger.balance(a.peerId))
        assertEquals(30, ledger.balance(b.peerId))
    }

    @Test fun releaseAndMove() {
        commit(register(a, "alice"), register(a, "anna", 2))
        commit(tx(a, "release", """{"nick":"alice"}"""))
        assertNull(ledger.lookup("alice"))
        // After the release, nickOf falls back to the nick that is left.
        assertEquals("anna", ledger.nickOf(a.peerId))
        // move hands the nick and b's keys over, and records that a moved to b.
        commit(tx(a, "move", """{"nick":"anna","to":"${b.peerId}","toSigPub":"${b64(b.sigPub)}","toEncPub":"${b64(b.encPub)}"}"""))
        assertEquals(b.peerId, ledger.lookup("anna")?.peerId)
        assertEquals("anna", ledger.nickOf(b.peerId))
        assertEquals(emptyList(), ledger.nicksOf(a.peerId))
        assertEquals(b.peerId, ledger.movedTo(a.peerId)?.to)
        // The validator frees a nick by a {nick} body.
        commit(tx(v, "admin_release", """{"nick":"anna"}"""))
        assertNull(ledger.nickOf(b.peerId))
    }

    @Test fun blockRejections() {
        assertFalse(Ledger(setOf(a.peerId)).append(block(emptyList())))       // untrusted genesis
        // The ledger is empty, so height 1 skips genesis.
        assertFalse(ledger.append(block(emptyList(), height = 1)))
        assertFalse(ledger.append(block(emptyList(), prev = "1".repeat(64))))
        assertFalse(ledger.append(block(emptyList()).copy(ts = 1)))            // hash no longer recomputes
        // The signature comes from a different key over different bytes.
        assertFalse(ledger.append(block(emptyList()).copy(sig = b64(a.sign(ByteArray(1))))))
        commit()
        assertFalse(ledger.append(block(emptyList(), by = a)))                 // not a validator
        // One bad tx rejects the whole block and leaves the state untouched.
        assertFalse(ledger.append(block(listOf(register(a, "alice"), register(b, "alice")))))
        // Nonce 2 skips nonce 1.
        assertFalse(ledger.append(block(listOf(register(a, "alice", nonce = 2)))))
        // A reward from a non-validator rejects the block.
        assertFalse(ledger.append(block(listOf(tx(a, "reward", """{"to":"${a.peerId}","amount":5,"reason":""}""")))))
        // A validator reward of 1001 is also refused, while 100 was accepted earlier.
        assertFalse(ledger.append(block(listOf(tx(v, "reward", """{"to":"${a.peerId}","amount":1001,"reason":""}""")))))
        // Height 0 shows that only the empty commit landed.
        assertEquals(0, ledger.height)
        assertNull(ledger.lookup("alice"))
    }

    @Test fun txRuleErrors() {
        commit(register(a, "alice"), register(a, "anna", 2), register(b, "bob"), register(b, "bobby", 2))
        fun check(t: Tx) = ledger.checkTx(t)
        // v has sent nothing yet: the precheck accepts nonces 1..17.
        assertEquals("bad nonce", check(register(v, "vic", nonce = 0)))
        assertEquals("bad nonce", check(register(v, "vic", nonce = 18)))
        assertNull(check(register(v, "vic", nonce = 17)))
        val t = register(v, "vic")
        // Changing the body after signing breaks the signature.
        assertEquals("bad signature", check(t.copy(body = t.body.replace("vic", "vik"))))
        // Putting another sender on the same signature also fails.
        assertEquals("bad signature", check(t.copy(from = a.peerId)))
        assertEquals("unknown type", check(tx(v, "mint", "{}")))
        assertEquals("bad body", check(tx(v, "register", "{}")))
        // "Vi" fails the nick rule, while "vic" passes.
        assertEquals("bad nick", check(register(v, "Vi")))
        assertEquals("nick taken", check(register(v, "alice")))
        assertEquals("bad key", check(tx(v, "register", """{"nick":"vic","encPub":"AAAA"}""")))
        // a already holds two nicks, so a third one reaches the limit.
        assertEquals("nick limit", check(register(a, "third")))
        fun transfer(to: String, amount: Long) = tx(a, "transfer", """{"to":"$to","amount":$amount}""")
        assertEquals("bad amount", check(transfer(b.peerId, 0)))
        // A transfer to oneself counts as a bad recipient, the same as a malformed id.
        assertEquals("bad recipient", check(transfer(a.peerId, 1)))
        assertEquals("bad recipient", check(transfer("b0b", 1)))
        // a has no balance in this test.
        assertEquals("insufficient funds", check(transfer(b.peerId, 1)))
        assertEquals("reward only by validator", check(tx(v, "reward", """{"to":"${a.peerId}","amount":5,"reason":""}""")))
        assertEquals("not owner", check(tx(b, "release", """{"nick":"alice"}""")))
        fun move(to: MemIdentity, toId: String = to.peerId) =
            tx(a, "move", """{"nick":"alice","to":"$toId","toSigPub":"${b64(to.sigPub)}","toEncPub":"${b64(to.encPub)}"}""")
        // The target id does not match the target keys.
        assertEquals("bad target", check(move(b, toId = a.peerId)))
        // A move to the sender's own key is refused.
        assertEquals("same key", check(move(a)))
        // b already holds two nicks, so receiving one more reaches the limit.
        assertEquals("nick limit", check(move(b)))
        // v holds no nicks, so the move passes.
        assertNull(check(move(v)))
        // b signs a move of a's nick, so the ownership check refuses it.
        assertEquals("not owner", check(tx(b, "move", move(b).body)))
        assertEquals("not validator", check(tx(a, "admin_release", """{"nick":"bob"}""")))
        assertEquals("no such nick", check(tx(v, "admin_release", """{"nick":"nobody"}""")))
        // neverValid applies in nonce order: after b releases a nick one more fits, a second does not.
        val rel = tx(b, "release", """{"nick":"bob"}""")
        val ok = register(b, "bob3", 4)
        val bad = register(b, "bob4", 5)
        // b's nonces 1 and 2 went to bob and bobby, so rel gets 3. In nonce order rel frees a
        // slot, ok (4) fills it, and bad (5) would be a third nick, so only bad.id is returned.
        assertEquals(setOf(bad.id), ledger.neverValid(listOf(bad, ok, rel)))
    }
}
