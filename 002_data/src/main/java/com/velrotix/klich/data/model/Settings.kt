package com.velrotix.klich.data.model

import com.velrotix.klich.common.model.Profile
import com.velrotix.klich.stickers.StickerPack
import kotlinx.serialization.Serializable

/** User settings. */
@Serializable
data class Settings(
    val mode: NetMode = NetMode.NORMAL,
    val theme: ThemeMode = ThemeMode.SYSTEM,
    val nodes: List<String> = emptyList(),
    val learnedNodes: List<String> = emptyList(),
    val nick: String = "",
    /** Auto-download limit in MB. */
    val autoDownloadMb: Int = 10,
    /** One-time seeding flag. */
    val seeded: Boolean = false,
    val seededNodes: List<String> = emptyList(),
    val deviceId: String = "",
    val historyAsked: Boolean = false,
    val profile: Profile = Profile(),
    val palette: String = "mono",
    val notifySound: Boolean = true,
    val notifyVibrate: Boolean = true,
    val chatBackdrop: String = "chat",
    val language: String = "system",
    /** Other devices known to this account. */
    val devices: List<DeviceInfo> = emptyList(),
    /** Identities this account follows. */
    val following: List<String> = emptyList(),
    /** One-time auto-follow flags. */
    val founderFollowed: Boolean = false,
    val founderFollowed2: Boolean = false,
    val founderFollowed3: Boolean = false,
    val founderFollowed4: Boolean = false,
    /** Previous nick of this account. */
    val renamedFrom: String = "",
    /** Safety numbers seen changed for an identity. */
    val keyChanges: List<String> = emptyList(),
    /** Whether the post-onboarding mic+notifications setup hint was dismissed. */
    val callSetupDismissed: Boolean = false,
    /** nickHashes this account merged across devices; [mergeKept] = chats kept per fork. */
    val merges: List<String> = emptyList(),
    val mergeKept: List<String> = emptyList(),
    /** One-time subscription sync flags. */
    val subsSynced: Boolean = false,
    val subsSynced2: Boolean = false,
    /** Whether the pack-source picker has been shown. */
    val sourcesAsked: Boolean = false,
    /** Pack sources picked during onboarding. */
    val pickedSources: List<PickedSource> = emptyList(),
    /** Own sticker packs. */
    val stickerPacks: List<StickerPack> = emptyList(),
    /** Local transports, on by default. */
    val wifiDirect: Boolean = true,
    val bluetooth: Boolean = true,
    /** Highest ledger height seen; never goes backwards. */
    val ledgerHeight: Long = -1,
    /** Password recovery state; a password change resets it. */
    val recoveryHint: String = "",
    val recoveryPending: Boolean = false,
    val backups: List<String> = emptyList(),
)
