package com.velrotix.klich.stickers

import com.velrotix.klich.common.b64
import com.velrotix.klich.common.crypto.Crypto
import com.velrotix.klich.common.crypto.api.LocalIdentity
import com.velrotix.klich.common.model.wireJson
import com.velrotix.klich.common.now
import com.velrotix.klich.common.toHex
import com.velrotix.klich.common.unb64
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlin.text.Charsets

/**
 * A titled set of sticker or GIF items built by one peer.
 *
 * The owner signs the pack's canonical form so that others can check that it
 * was not forged.
 */
@Serializable
data class StickerPack(
  val id: String,
  val owner: String,
  private val ownerPub: String,
  val title: String,
  val kind: PackKind,
  val items: List<PackItem>,
  val ts: Long,
  private val sig: String = "",
) {
  /** First item doubles as the pack's cover image. */
  val cover: PackItem?
    get() = items.firstOrNull()

  /**
   * Leaves out ownerPub and sig, so copying in sig after signing does not change what was signed.
   */
  fun canonical(): String =
    "pack/v1\n$id\n$owner\n$title\n$kind\n$ts\n${wireJson.encodeToString(ListSerializer(PackItem.serializer()), items)}"

  fun verify(): Boolean = runCatching {
    val pub = unb64(ownerPub)
    // Checking that the key hashes to owner keeps anyone from signing a pack under another peer's
    // id with their own key; bad base64 or any throw yields false.
    Crypto.peerIdOf(pub) == owner && Crypto.verify(pub, canonical().toByteArray(Charsets.UTF_8), unb64(sig))
  }.getOrDefault(false)

  companion object {
    val ID = Regex("^[0-9a-f]{8,32}$")

    /** Wire code referring to one item of a pack. */
    fun code(packId: String, itemId: String) = "pk/$packId/$itemId"

    fun parseCode(code: String?): Pair<String, String>? {
      if (code == null || !code.startsWith("pk/")) return null
      val parts = code.removePrefix("pk/").split('/')
      // Needs exactly two segments, each 8–32 lowercase hex chars.
      if (parts.size != 2 || !parts.all { ID.matches(it) }) return null
      return parts[0] to parts[1]
    }

    // 8 bytes give 16 hex chars; 12 give 24, within ID's 8–32.
    fun newId(bytes: Int = 8): String = Crypto.randomBytes(bytes).toHex()

    /** Build and sign a pack owned by [me]. */
    fun create(me: LocalIdentity, title: String, kind: PackKind, items: List<PackItem>, id: String = newId(12)): StickerPack {
      // Title is trimmed and capped at 64 chars before signing, so the signature covers the stored
      // title.
      val p = StickerPack(id, me.peerId, me.sigPub.b64(), title.trim().take(64), kind, items, now())
      return p.copy(sig = me.sign(p.canonical().toByteArray(Charsets.UTF_8)).b64())
    }

    /** Map a MIME type to the item kind name: "gif" for GIFs, "image" otherwise. */
    fun kindOf(mime: String): String = if (mime == "image/gif") "gif" else "image"
  }
}
