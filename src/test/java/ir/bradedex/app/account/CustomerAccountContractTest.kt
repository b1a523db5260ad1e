package ir.bradedex.app.account

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CustomerAccountContractTest {
    private val id = "11111111-1111-4111-8111-111111111111"

    @Test
    fun readSectionsAndWritePathsReachTheShopApi() {
        (CustomerAccountContract.sections + listOf("addresses/$id", "favorites/$id", "article-favorites/$id", "notifications/$id/read", "notifications/read-all", "loyalty/redeem"))
            .forEach { assertEquals("https://shop.example/api/customer/$it", CustomerAccountContract.accountUrl(it)) }
    }

    @Test
    fun otherPathsAreRefusedBeforeAnyUrl() {
        // The bare notifications/{uuid} is refused while notifications/{uuid}/read passes, so a
        // path must match a whole allowed shape, not just a prefix; addresses/123 fails because
        // 123 is not a UUID.
        listOf("", "orders/$id", "../admin", "addresses/123", "profile/../orders", "notifications/$id", "wallet/withdraw")
            .forEach { assertTrue(it, runCatching { CustomerAccountContract.accountUrl(it) }.exceptionOrNull() is IllegalArgumentException) }
    }
}
