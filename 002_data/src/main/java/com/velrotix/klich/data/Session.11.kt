package com.velrotix.klich.data

import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.common.ledger.NameRecord
import com.velrotix.klich.common.model.Page
import com.velrotix.klich.common.model.Removal
import com.velrotix.klich.data.local.SettingsStore
import com.velrotix.klich.data.model.FeedPage
import com.velrotix.klich.data.repository.LedgerRepository
import com.velrotix.klich.net.mesh.MeshNode
import com.velrotix.klich.net.proto.Frame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class Session {
    private val account: WalletAccount = TODO()
    private val settingsStore: SettingsStore = TODO()
    private val ledger: LedgerRepository = TODO()
    private val mesh: MeshNode = TODO()

    private companion object

    /** Search for posts and pages via peers. */
    suspend fun search(q: String, before: Long = Long.MAX_VALUE): FeedPage? {
        // Null when there is no Posts reply; only posts and pages are verified, while comments and
        // likes pass through unchecked.
        val r = mesh.nodeRequest { reqId -> Frame.SearchQuery(reqId, q, before, uid = getPeerId(), session = account.sessionPeerId) } as? Frame.Posts ?: return null
        return FeedPage(
            r.posts.filter { it.verify() },
            r.comments,
            myLikes = r.likes,
            myLiked = r.liked.toSet(),
            pages = r.pages.filter { it.verify() }.associateBy { it.id },
        )
    }

    /** People by prefix — straight out of the ledger. */
    fun findPeople(prefix: String, limit: Int = 12): List<NameRecord> = ledger.chain.nicksStarting(prefix, limit)

    /** Page by handle — from peers. */
    suspend fun findPage(handle: String): Page? {
        val r = mesh.nodeRequest { reqId -> Frame.FindPage(reqId, handle) } as? Frame.PagesResult
        // Unverified pages are skipped; null if none verifies.
        return r?.pages?.firstOrNull { it.verify() }
    }

    /** The pages of a person — from peers. */
    suspend fun pagesOf(owner: String): List<Page>? {
        val r = mesh.nodeRequest { reqId -> Frame.PagesOf(reqId, owner) } as? Frame.PagesResult
        // Only pages that pass verify() and belong to the requested owner are kept; null means no
        // PagesResult came back.
        return r?.pages?.filter { it.verify() && it.owner == owner }
    }

    /**
     * Remove a publication: a signed order goes to the node.
     * An error is the node's reason.
     */
    suspend fun deletePost(id: String) = withContext(Dispatchers.Default) {
        // A missing reply or any frame other than SocialAck is reported as no connection.
        val ack = mesh.nodeRequest { reqId ->
            Frame.RemovePub(reqId, Removal.create(account, id))
        } as? Frame.SocialAck ?: error(tr("Нет связи с узлом"))
        if (!ack.ok) error(ack.reason ?: tr("Не удалось удалить"))
    }

    /** Complaint about a publication — it goes straight to the node. */
    suspend fun report(id: String, reason: String) {
        // Any non-null reply counts as delivered; its type and content are not checked.
        mesh.nodeRequest { reqId -> Frame.ReportPub(reqId, id, reason) } ?: error(tr("Нет связи с узлом"))
    }

    /** Home feed — from peers: the posts of those you follow and your own. */
    suspend fun feed(before: Long): FeedPage? {
        // Your own peerId is appended so your posts appear too; distinct() drops it if you already
        // follow yourself.
        val authors = (settingsStore.value.following + account.peerId).distinct()
        val r = mesh.nodeRequest { reqId ->
            Frame.FeedQuery(reqId, authors, before, uid = getPeerId(), session = account.sessionPeerId)
        } as? Frame.Posts ?: return null
        return FeedPage(
            r.posts.filter { it.verify() },
            r.comments,
            myLikes = r.likes,
            myLiked = r.liked.toSet(),
            pages = r.pages.filter { it.verify() }.associateBy { it.id },
        )
    }

}
