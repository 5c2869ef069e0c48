/*
 * Tests ApiClient under Robolectric against the Backend test server. After enrollment, a policy
 * fetch writes the server's blocked domains, bedtime, screen limit and soft lock into PolicyStore.
 * Calls made without an enrollment are answered with 401 not_enrolled on the calling thread. A
 * heartbeat with a token the server refuses gets 401 unauthorized and leaves the stored policy
 * untouched.
 */
package com.beldeza.lab

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun fetchPolicyStoresTheServersPolicy() = Backend(softLock = true).use {
        enrollDevice()
        // The callback fills result later; waitUntil polls until it is set.
        var result: ApiClient.Result? = null
        ApiClient.fetchPolicy(app) { result = it }
        waitUntil { result != null }
        assertTrue(result!!.ok)
        assertEquals(setOf("casino.example", "bad.test"), PolicyStore.blockedDomains(app))
        assertEquals("20:45", PolicyStore.bedtime(app))
        assertEquals(60, PolicyStore.screenLimitMin(app))
        assertTrue(PolicyStore.softLock(app))
    }

    @Test
    fun withoutEnrollmentNothingIsSent() {
        val results = mutableListOf<ApiClient.Result>()
        ApiClient.heartbeat(app) { results.add(it) }
        ApiClient.fetchPolicy(app) { results.add(it) }
        // Both answered at once on this thread, before any request could be made.
        assertEquals(listOf(401, 401), results.map { it.code })
        assertEquals(listOf("not_enrolled", "not_enrolled"), results.map { it.error })
    }

    @Test
    fun aRefusedHeartbeatLeavesTheStoredPolicy() = Backend().use {
        // The token is one the Backend does not know. Soft lock is set first so the test can show
        // that the refusal does not overwrite it.
        DeviceStore.saveEnrollment(app, "unknown-token", "dev-9", "Nino")
        DeviceStore.setSoftLock(app, true)
        var result: ApiClient.Result? = null
        ApiClient.heartbeat(app) { result = it }
        waitUntil { result != null }
        assertEquals(401, result!!.code)
        assertEquals("unauthorized", result!!.error)
        assertTrue(PolicyStore.softLock(app))
        // No server policy was ever saved in this test, so this count is what the store already
        // held; a refused heartbeat must not replace it.
        assertEquals(4, PolicyStore.blockedDomains(app).size)
    }
}
