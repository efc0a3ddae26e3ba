package com.velrotix.klich.data

import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.common.ledger.Tx
import com.velrotix.klich.common.model.GroupMember
import com.velrotix.klich.common.model.GroupState
import com.velrotix.klich.common.model.Page
import com.velrotix.klich.common.model.Profile
import com.velrotix.klich.common.model.SyncPacket
import com.velrotix.klich.data.local.ContactStore
import com.velrotix.klich.data.model.Contact
import com.velrotix.klich.data.model.Settings
import com.velrotix.klich.net.proto.Frame
import com.velrotix.klich.stickers.PackKind
import com.velrotix.klich.stickers.StickerPack

/**
 * Owns the wallet account and the contact store.
 */
class Session(
    internal val account: WalletAccount,
    private val contacts: ContactStore,
) {

    private companion object

    /** Moves the pack with [id] to the front of the sticker pack list; unchanged if it is absent. */
    private fun packFirst(id: String, st: Settings): Settings {
        val pack: StickerPack = st.stickerPacks.firstOrNull { it.id == id } ?: return st
        // The other packs keep their order, and any further packs with the same id collapse into
        // this one; for example, [a, b, c] with id c gives [c, a, b].
        return st.copy(stickerPacks = listOf(pack) + st.stickerPacks.filter { it.id != id })
    }

    /**
     * A null kind is sent as an empty string.
     */
    private fun packFindFrame(q: String, kind: PackKind?, reqId: String): Frame =
        Frame.PackFind(reqId, q.trim(), kind?.name ?: "")

    private fun packGetFrame(id: String, reqId: String): Frame =
        Frame.PackGet(reqId, listOf(id))

    /**
     * distinct keeps the first occurrence, so a peer already followed keeps its position.
     */
    private fun withFollowed(peerId: String, s: Settings): Settings =
        s.copy(following = (s.following + peerId).distinct())

    private fun withUnfollowed(peerId: String, s: Settings): Settings =
        s.copy(following = s.following - peerId)

    /** A synced follow packet with text "0" removes [ids]; any other text adds them. */
    private fun withSyncedFollow(pk: SyncPacket, ids: List<String>, s: Settings): Settings =
        if (pk.text == "0") s.copy(following = s.following - ids.toSet())
        else s.copy(following = (s.following + ids).distinct())

    private fun withProfile(next: Profile, s: Settings): Settings =
        s.copy(profile = next)

    private fun searchFrame(q: String, before: Long, reqId: String): Frame =
        Frame.SearchQuery(reqId, q, account.peerId, before)

    /**
     * The owner is left empty and the lookup goes by the cleaned handle.
     */
    private fun findPageFrame(handle: String, reqId: String): Frame =
        Frame.PagesQuery(reqId, "", Page.cleanHandle(handle))

    private fun pagesOfFrame(owner: String, reqId: String): Frame =
        Frame.PagesQuery(reqId, owner)

    private fun reportFrame(id: String, reason: String, reqId: String): Frame =
        Frame.ReportPub(reqId, id, reason)

    private fun feedFrame(authors: List<String>, before: Long, reqId: String): Frame =
        Frame.FeedQuery(reqId, authors, before, 30, account.peerId)

    private fun channelFrame(pageId: String, before: Long, reqId: String): Frame =
        Frame.ChannelQuery(reqId, pageId, before, 30, account.peerId)

    private fun commentsFrame(postId: String, reqId: String): Frame =
        Frame.CommentsQuery(reqId, postId)

    /** Moves [json] to the end of the key-change log, keeping the last 100 entries. */
    private fun withKeyChange(json: String, s: Settings): Settings =
        s.copy(keyChanges = (s.keyChanges.filter { it != json } + json).takeLast(100))

    /**
     * Unlike withKeyChange, an entry already present keeps its place and the same Settings is
     * returned; the oldest entries fall off past 100.
     */
    private fun withSyncedKeyChange(json: String, s: Settings): Settings =
        if (s.keyChanges.contains(json)) s
        else s.copy(keyChanges = (s.keyChanges + json).takeLast(100))

    /**
     * A pair already recorded returns the same Settings; past 300 the oldest pairs are dropped.
     */
    private fun withMerge(pair: String, s: Settings): Settings =
        if (s.merges.contains(pair)) s
        else s.copy(merges = (s.merges + pair).takeLast(300))

    /** Remembers the kept contact of each duplicate pair, keeping the last 300 distinct ids. */
    private fun withMergeKept(list: List<Pair<Contact, *>>, s: Settings): Settings =
        s.copy(mergeKept = (s.mergeKept + list.map { it.first.peerId }).distinct().takeLast(300))

    /** Adds the known contacts among [peerIds] that are not yet members of [g]. */
    private fun withAddedMembers(peerIds: List<String>, g: GroupState): GroupState {
        // Ids with no stored contact are skipped, and existing members are never replaced or
        // updated.
        val add = peerIds
            .filter { g.member(it) == null }
            .mapNotNull { contacts.get(it) }
            .map { GroupMember(it.peerId, it.nick, it.sigPub, it.encPub) }
        return g.copy(members = g.members + add)
    }

    private fun withoutMember(peerId: String, g: GroupState): GroupState =
        g.copy(members = g.members.filter { it.peerId != peerId })

    private fun withMemberRole(peerId: String, role: String, g: GroupState): GroupState =
        g.copy(members = g.members.map { if (it.peerId == peerId) it.copy(role = role) else it })

    /** True for a "register" transaction that claims [nick]. */
    private fun registersNick(nick: String?, tx: Tx): Boolean =
        tx.type == "register" && nickOf(tx) == nick

    /** Re-creates [tx] signed by our account with sequence number [n]. */
    private fun resigned(tx: Tx, n: Long): Tx =
        Tx.create(account, tx.type, n, tx.body)

    private fun withPrimaryNick(nick: String, s: Settings): Settings =
        s.copy(primaryNick = nick)

    /** True for a dead transaction or a registration of a nick that is already taken. */
    private fun isStaleRegistration(dead: Set<String>, tx: Tx): Boolean {
        if (dead.contains(tx.id)) return true
        // A registration whose nick cannot be read is not stale, because the let yields null; a
        // dead id counts as stale whatever its type.
        return tx.type == "register" && nickOf(tx)?.let { takenBy(it) } != null
    }

    private fun withRenamedFrom(old: String, s: Settings): Settings =
        s.copy(renamedFrom = old)

    /**
     * An empty string clears the rename marker set by withRenamedFrom.
     */
    private fun withRenameAcknowledged(s: Settings): Settings =
        s.copy(renamedFrom = "")
}
