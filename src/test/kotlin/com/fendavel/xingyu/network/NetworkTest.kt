/*
 * Exercises ApiService, TokenStore and WatchlistRepo against the backend, which is reset before
 * each test. It covers SMS login and registration, watchlist and price-alert round trips, the
 * logged-out error, and membership state.
 */
package com.fendavel.xingyu.network

import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.fendavel.xingyu.TestEnv
import com.fendavel.xingyu.TestEnv.backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Resetting before every test stops users, codes and logs from other tests leaking in. Tests
     * that need a session call TestEnv.login, which resets again.
     */
    @Before fun fresh() { backend.reset() }

    @Test fun smsLoginKeepsSessionAndWrongCodeIsRefused() {
        val phone = "13900000002"
        // sendSmsCode answers a (success, error) pair, so a clean send is true to null.
        assertEquals(true to null, ApiService.sendSmsCode(ctx, phone))
        // The refused attempt must leave the issued code usable, because the next login uses it.
        val wrong = ApiService.login(ctx, phone, "000000")
        assertFalse(wrong.success)
        assertEquals("验证码错误或已过期", wrong.error)

        // The issued code is read straight from the backend's record for this phone.
        val res = ApiService.login(ctx, phone, backend.smsCodes.getValue(phone))
        assertTrue(res.success)
        TokenStore.save(ctx, res.token, res.phone)
        assertEquals(res.token, TokenStore.token(ctx))
        assertEquals(phone, TokenStore.phone(ctx))
        // kept encrypted: the prefs file never holds the token as it is
        assertNotEquals(res.token, TokenStore.prefs(ctx).getString("token", null))
        TokenStore.clear(ctx)
        assertNull(TokenStore.token(ctx))
    }

    @Test fun registerSendsTheInviteCode() {
        val phone = "13900000003"
        ApiService.sendSmsCode(ctx, phone)
        // Spaces around the invite code are removed before it is stored: "  INV88 " becomes
        // "INV88".
        val res = ApiService.register(ctx, phone, backend.smsCodes.getValue(phone), "  INV88 ")
        assertTrue(res.success)
        assertEquals("INV88", backend.users.getValue(phone).referralCode)
    }

    @Test fun watchlistAddListUpdateRemove() {
        TestEnv.login(ctx)
        assertTrue(WatchlistRepo.add(ctx, "600519", "贵州茅台", 1500.0, 20.0).first)
        assertTrue(WatchlistRepo.add(ctx, "000001", "平安银行", 0.0, 0.0).first)
        // cached gives the repo's local list in insertion order without another fetch.
        assertEquals(listOf("600519", "000001"), WatchlistRepo.cached().map { it.code })

        assertTrue(WatchlistRepo.updateCost(ctx, "000001", 10.5, 15.0).first)
        // The update is checked through a fresh fetch rather than the cache, which proves the
        // backend stored both values.
        val item = ApiService.fetchWatchlist(ctx).first.single { it.code == "000001" }
        assertEquals(10.5, item.costPrice, 0.0)
        assertEquals(15.0, item.positionPct, 0.0)

        assertTrue(WatchlistRepo.remove(ctx, "600519").first)
        assertEquals(listOf("000001"), WatchlistRepo.cached().map { it.code })
        // Removing a code that is no longer listed reports failure.
        assertFalse(WatchlistRepo.remove(ctx, "600519").first)
    }

    @Test fun watchlistWithoutSessionAsksForLogin() {
        TokenStore.clear(ctx)
        // Without a token, the error half of the pair is 请先登录.
        assertEquals("请先登录", ApiService.fetchWatchlist(ctx).second)
    }

    @Test fun priceAlertsCreateListDelete() {
        TestEnv.login(ctx)
        assertTrue(ApiService.createPriceAlert(ctx, "600519", "贵州茅台", 1400.0, "below", "").first)
        assertTrue(ApiService.createPriceAlert(ctx, "000001", "平安银行", 12.0, "above", "").first)
        val alerts = ApiService.fetchPriceAlerts(ctx).first
        assertEquals(listOf("600519", "000001"), alerts.map { it.code })
        // Deleting by the fetched id removes exactly that alert and keeps the remaining order.
        assertTrue(ApiService.deletePriceAlert(ctx, alerts[0].id).first)
        assertEquals(listOf("000001"), ApiService.fetchPriceAlerts(ctx).first.map { it.code })
    }

    @Test fun membershipIsUnpaidUntilATestMarksItPaid() {
        TestEnv.login(ctx)
        val free = ApiService.fetchMembership(ctx).first
        assertFalse(free.hasMembership || free.isSigned || free.vipActive)

        // After setSigned, the member is both signed and counted as having a membership. The
        // wealth daily price comes back as the string 16.67.
        backend.setSigned(TestEnv.PHONE, true)
        val signed = ApiService.fetchMembership(ctx).first
        assertTrue(signed.isSigned && signed.hasMembership)
        assertEquals("16.67", signed.wealthDailyPrice)
    }
}
