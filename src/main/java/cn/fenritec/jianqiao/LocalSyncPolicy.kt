/*
 * Holds stateless rules for a locally cached room sync: a per-account cache key, the startup
 * verdict on a stored session, and how message pages are fetched. A caller takes a SyncPlan from
 * planRoomSync, then after each fetched page asks nextIncrementalStep whether to stop, fetch
 * another page or fall back to a full latest load; planOlderHistoryLoad separately picks the
 * source when loading older messages.
 */
package cn.fenritec.jianqiao

object LocalSyncPolicy {

    enum class AuthBootDecision {
        ONLINE_OK,
        OFFLINE_CACHE_OK,
        EXPIRED_401,
        UNAUTHENTICATED
    }

    enum class SyncMode {
        INITIAL_FULL,
        INCREMENTAL_AFTER_ID
    }

    enum class HistoryLoadSource {
        LOCAL_ONLY,
        REMOTE_BEFORE_ID
    }

    enum class IncrementalStepAction {
        DONE,
        CONTINUE_NEXT_PAGE,
        FALLBACK_FULL_LATEST
    }

    data class SyncPlan(
        val mode: SyncMode,
        val afterId: Long,
        val limit: Int,
        val maxPages: Int
    )

    const val PAGE_SIZE_INITIAL = 50
    const val PAGE_SIZE_INCREMENTAL = 100
    const val MAX_INCREMENTAL_PAGES = 3

    /**
     * Admins are keyed by trimmed staff name, others by trimmed user id, else trimmed masked
     * phone; blank or null values fall through, so staffName "  " gives "admin:default" and user
     * id " 42 " gives "user:42".
     */
    @JvmStatic
    fun resolveAccountKey(isAdmin: Boolean, staffName: String?, userId: String?, phoneMasked: String?): String {
        if (isAdmin) {
            return "admin:" + (staffName?.trim().orEmpty().ifEmpty { "default" })
        }
        val normalizedUserId = userId?.trim().orEmpty()
        val normalizedPhone = phoneMasked?.trim().orEmpty()
        val stable = when {
            normalizedUserId.isNotEmpty() -> normalizedUserId
            normalizedPhone.isNotEmpty() -> normalizedPhone
            else -> "default"
        }
        return "user:$stable"
    }

    @JvmStatic
    fun resolveAuthBootDecision(
        hasLocalSession: Boolean,
        httpCode: Int,
        serverAuthenticated: Boolean,
        hasCachedIdentity: Boolean
    ): AuthBootDecision {
        if (!hasLocalSession) return AuthBootDecision.UNAUTHENTICATED
        // A 2xx reply still means expired when the server reports no authentication; 401 and 403
        // always mean expired; code 0 or 5xx keeps a cached identity usable offline; any other
        // code, e.g. 404, ends UNAUTHENTICATED.
        if (httpCode in 200..299) {
            return if (serverAuthenticated) AuthBootDecision.ONLINE_OK else AuthBootDecision.EXPIRED_401
        }
        if (httpCode == 401 || httpCode == 403) {
            return AuthBootDecision.EXPIRED_401
        }
        if (isOfflineOrTransientFailure(httpCode) && hasCachedIdentity) {
            return AuthBootDecision.OFFLINE_CACHE_OK
        }
        return AuthBootDecision.UNAUTHENTICATED
    }

    @JvmStatic
    fun planRoomSync(cachedMaxServerId: Long): SyncPlan {
        // Any positive cached id means up to 3 pages of 100 after that id; zero or negative means
        // one page of 50 with afterId 0.
        return if (cachedMaxServerId > 0L) {
            SyncPlan(SyncMode.INCREMENTAL_AFTER_ID, cachedMaxServerId, PAGE_SIZE_INCREMENTAL, MAX_INCREMENTAL_PAGES)
        } else {
            SyncPlan(SyncMode.INITIAL_FULL, 0L, PAGE_SIZE_INITIAL, 1)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun nextIncrementalStep(
        fetchedCount: Int,
        pageLimit: Int,
        pagesFetchedSoFar: Int,
        maxPages: Int = MAX_INCREMENTAL_PAGES
    ): IncrementalStepAction {
        // With limit 100, a page of 80 ends the sync; a full page after 2 pages continues, but
        // after 3 (the default cap) incremental paging stops and the latest messages are reloaded
        // in full.
        if (fetchedCount < pageLimit) return IncrementalStepAction.DONE
        if (pagesFetchedSoFar < maxPages) return IncrementalStepAction.CONTINUE_NEXT_PAGE
        return IncrementalStepAction.FALLBACK_FULL_LATEST
    }

    @JvmStatic
    fun planOlderHistoryLoad(localOlderCount: Int, requestedLimit: Int, localHasMoreHistory: Boolean): HistoryLoadSource {
        // E.g. 10 local of 20 requested with no more local history stays local, while 0 local rows
        // always go remote.
        if (localOlderCount >= requestedLimit) return HistoryLoadSource.LOCAL_ONLY
        if (localOlderCount > 0 && !localHasMoreHistory) return HistoryLoadSource.LOCAL_ONLY
        return HistoryLoadSource.REMOTE_BEFORE_ID
    }

    @JvmStatic
    fun isOfflineOrTransientFailure(httpCode: Int): Boolean {
        // Code 0 and every 5xx count here, which is what lets resolveAuthBootDecision fall back to
        // a cached identity.
        return httpCode == 0 || httpCode >= 500
    }
}
