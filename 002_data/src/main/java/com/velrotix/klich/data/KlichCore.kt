package com.velrotix.klich.data

import com.velrotix.klich.common.WalletAccount
import com.velrotix.klich.common.i18n.tr
import com.velrotix.klich.data.common.Result
import com.velrotix.klich.data.local.SettingsStore
import com.velrotix.klich.data.model.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okio.FileSystem
import okio.Path

/** Единое ядро для всех платформ: аккаунт, настройки, сессия. */
class KlichCore(
    val baseDir: Path,
    private val platformName: String,
    defaultNodes: List<String> = emptyList(),
) {
    init {
        FileSystem.SYSTEM.createDirectories(baseDir)
    }

    /**
     * This must come after the init that creates baseDir, because initializers run in declaration
     * order.
     */
    val settings = SettingsStore(baseDir.resolve("settings.json"))

    init {
        // Досеваем ноды по умолчанию: добавляем только те, что ещё не посеяны
        // и (после первого посева) не стоят в списке нод.
        val seeds = defaultNodes.map { it.trim() }.filter { it.isNotEmpty() }
        // A seed is added only if it was never seeded before and, once seeding has happened, is
        // not already in the node list. So a default node the user removed is not brought back on
        // the next start.
        val fresh = seeds.filter {
            !settings.value.seededNodes.contains(it) &&
                (!settings.value.seeded || !settings.value.nodes.contains(it))
        }
        // On the first start with seeds, the seeded flag is set even when no seed is fresh.
        // Example: seeds [a, b] with a already in nodes gives fresh [b], and seededNodes gains
        // both a and b.
        if (fresh.isNotEmpty() || (seeds.isNotEmpty() && !settings.value.seeded)) {
            settings.update {
                it.copy(
                    nodes = (it.nodes + fresh).distinct(),
                    seeded = true,
                    seededNodes = (it.seededNodes + seeds).distinct(),
                )
            }
        }
    }

    private var account = WalletAccount(baseDir.resolve("vault").resolve("vault.json"))

    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session

    /** Учётная запись уже существует. */
    fun hasAccount(): Boolean = account.exists()

    fun savedNick(): String = settings.value.nick

    /** Занят ли ник — по ответу первой ответившей ноды.
     *  null, если ни одна нода не ответила. */
    suspend fun nickTaken(nick: String): Boolean? =
        nickCheck(nick)?.contains("\"taken\":true")

    /** Закрыта ли регистрация — тот же путь, что и nickTaken.
     *  null, если ни одна нода не ответила. */
    suspend fun registrationClosed(): Boolean? =
        nickCheck("o2")?.contains("\"open\":false")

    /** GET /s/nick/<ник> у нод по очереди (ws → http, wss → https);
     *  тело первого ответа 200 или null, если ни одна не ответила. */
    private suspend fun nickCheck(nick: String): String? =
        withContext(Dispatchers.IO) {
            settings.value.nodes.firstNotNullOfOrNull { url ->
                val scheme = when {
                    url.startsWith("wss://") -> "https://"
                    url.startsWith("ws://") -> "http://"
                    else -> return@firstNotNullOfOrNull null
                }
                val host = url.substringAfter("://").substringBefore('/').substringBefore('#')
                runCatching {
                    val clean = nick.trim().lowercase()
                    val conn = (URL(
                        "$scheme$host/s/nick/${URLEncoder.encode(clean, "UTF-8")}",
                    ).openConnection() as HttpURLConnection).apply {
                        connectTimeout = 6000; readTimeout = 6000
                    }
                    try {
                        // A non-200 status or any exception yields null, and the next node is
                        // tried.
                        if (conn.responseCode == 200) conn.inputStream.readBytes().decodeToString() else null
                    } finally { conn.disconnect() }
                }.getOrNull()
            }
        }

    /** РЕГИСТРАЦИЯ: пароль → новые ключи + ник. Тяжёлая работа — на Dispatchers.IO. */
    suspend fun signUp(nick: String, password: CharArray): Result<Session> =
        withContext(Dispatchers.IO) {
            try {
                val clean = nick.trim().lowercase()
                // The nick is trimmed and lowercased before the check, so " Bob_1 " is stored as
                // "bob_1".
                require(NICK.matches(clean)) { tr("Ник: 3–24 символа, латиница, цифры и _") }
                require(password.size >= 8) { tr("Пароль не короче 8 символов") }
                account.signUp(password)
                settings.update { it.copy(nick = clean) }
                Result.Success(open())
            } catch (e: Throwable) {
                Result.Error(e)
            }
        }

    /** ВХОД: пароль открывает ключи и запускает сессию. */
    suspend fun signIn(password: CharArray): Result<Session> {
        return withContext(Dispatchers.IO) {
            try {
                require(account.signIn(password)) { tr("Неверный пароль") }
                Result.Success(open())
            } catch (e: Throwable) {
                Result.Error(e)
            }
        }
    }

    /** ИМПОРТ готового аккаунта на это устройство — тем же паролем. */
    suspend fun importAccount(exported: String, password: CharArray, nick: String): Result<Session> {
        return withContext(Dispatchers.IO) {
            try {
                require(!account.exists()) { tr("На устройстве уже есть аккаунт") }
                require(account.importAccount(exported, password)) {
                    tr("Неверный пароль или строка экспорта")
                }
                if (nick.isNotBlank()) settings.update { it.copy(nick = nick.trim().lowercase()) }
                Result.Success(open())
            } catch (e: Throwable) {
                Result.Error(e)
            }
        }
    }

    /** СМЕНА ПАРОЛЯ: проверяем текущий, создаём новые ключи во временном хранилище,
     *  готовим передачу данных сессии новым ключам и заменяем старое хранилище. */
    suspend fun changePassword(current: CharArray, next: CharArray): Result<Session> =
        withContext(Dispatchers.IO) {
            try {
                // Changing the password requires an active session.
                val s = requireNotNull(_session.value) { tr("Сначала войдите") }
                require(next.size >= 8) { tr("Новый пароль не короче 8 символов") }
                // Текущий пароль проверяем отдельным экземпляром хранилища.
                val old = WalletAccount(baseDir.resolve("vault").resolve("vault.json"))
                val ok = old.signIn(current)
                old.lock()
                require(ok) { tr("Неверный текущий пароль") }
                val fs = FileSystem.SYSTEM
                val tmp = baseDir.resolve("vault-next")
                runCatching { fs.deleteRecursively(tmp) }
                val fresh = WalletAccount(tmp.resolve("vault.json"))
                // next is used again for signIn below, so signUp receives a copy of it.
                check(fresh.signUp(next.copyOf())) { tr("Не удалось создать ключи") }
                fresh.nick = account.nick
                val card = fresh.card()
                // Передача и снимок берутся из старой сессии до выхода.
                val handover = s.prepareHandover(card, card.sigPub, card.encPub)
                val snap = s.snapshot()
                logout()
                // The old keys' data is deleted here. Only the snapshot carries it over to the new
                // session.
                for (name in listOf("vault", "chats", "carry", "contacts.bin", "groups.bin", "acks.json")) {
                    runCatching { fs.deleteRecursively(baseDir.resolve(name)) }
                }
                fs.createDirectories(baseDir.resolve("vault"))
                // The new vault is moved into place only after the old files are gone. Until this
                // point, a failure leaves the old vault in place.
                fs.atomicMove(
                    tmp.resolve("vault.json"),
                    baseDir.resolve("vault").resolve("vault.json"),
                )
                runCatching { fs.deleteRecursively(tmp) }
                settings.update { it.copy(recoveryHint = "", recoveryPending = true, backups = emptyList()) }
                account = WalletAccount(baseDir.resolve("vault").resolve("vault.json"))
                if (!account.signIn(next)) error(tr("Новый пароль не открыл ключи"))
                account.nick = fresh.nick
                // The snapshot goes in before the session starts, so its first tick sees the handover.
                val newSession = open { it.importSnapshot(snap, handover) }
                Result.Success(newSession)
            } catch (e: Throwable) {
                Result.Error(e)
            }
        }

    private fun wipe() {
        logout()
        val keep = settings.value
        // Delete errors are ignored, and the directory is always recreated.
        runCatching { FileSystem.SYSTEM.deleteRecursively(baseDir) }
        FileSystem.SYSTEM.createDirectories(baseDir)
        // Only theme, nodes and palette survive. seeded stays true, so on the next start only
        // defaults missing from nodes are seeded again.
        settings.update { Settings(theme = keep.theme, nodes = keep.nodes, seeded = true, palette = keep.palette) }
    }

    /** УДАЛИТЬ АККАУНТ: сессия (если есть) готовит удаление и получает на это 2,5 с,
     *  потом стираем всё локально. */
    suspend fun deleteAccount() {
        withContext(Dispatchers.IO) {
            _session.value?.let {
                it.prepareDeletion()
                // This gives the session 2.5 s before the local files disappear.
                delay(2500)
            }
            wipe()
        }
    }

    // Флаг первого входа: ставится при входе и снимается при чтении.
    @Volatile private var firstEntry = false

    fun markFirstEntry() { firstEntry = true }

    /**
     * Returns true at most once per markFirstEntry() call.
     */
    fun consumeFirstEntry(): Boolean { val f = firstEntry; firstEntry = false; return f }

    /** Забыть аккаунт на этом устройстве — стереть всё локально. */
    fun forgetAccount() = wipe()

    /** Выйти из сессии: ключи уходят из памяти, аккаунт на диске остаётся. */
    fun logout() {
        _session.value?.stop()
        _session.value = null
        account.lock()
    }

    private fun open(before: (Session) -> Unit = {}): Session {
        // Any previous session is stopped before it is replaced. The new session gets wipe() as
        // its callback.
        _session.value?.stop()
        return Session(account, settings, baseDir, platformName) { wipe() }
            .also { before(it); it.start(); _session.value = it }
    }

    companion object {
        /** Допустимый ник: 3–24 символа из a-z, 0-9 и _. */
        val NICK = Regex("^[a-z0-9_]{3,24}$")
    }
}
