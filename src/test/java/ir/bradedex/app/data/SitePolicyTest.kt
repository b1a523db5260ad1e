/*
 * Fixes the URL rules of SitePolicy and PublicSitePaths. The tests decide which absolute URLs
 * count as the shop and how ids and slugs are percent-encoded into shop URLs. They also decide
 * which hrefs and image sources found in pages become shop paths, banner targets or image URLs,
 * and which become null.
 */
package ir.bradedex.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SitePolicyTest {
    @Test
    fun allowUrlAdmitsOnlyPlainHttpsOnTheShopHost() {
        assertTrue(SitePolicy.allowUrl("https://shop.example/products/car"))
        // Host case is ignored and the explicit default port 443 passes; another port, userinfo, a
        // fragment, http, a foreign host or a missing scheme is refused.
        assertTrue(SitePolicy.allowUrl("https://SHOP.example:443/"))
        listOf(
            "http://shop.example/", "https://evil.example/", "https://shop.example:8443/", "https://user@shop.example/",
            "https://shop.example/#top", "shop.example/products", "not a url",
        ).forEach { assertFalse(it, SitePolicy.allowUrl(it)) }
    }

    @Test
    fun urlsBuiltFromIdsAndSlugs() {
        // Space becomes %20, not the + of form encoding, and + itself is escaped, so the segment
        // round-trips.
        assertEquals("a%20b%2Bc", SitePolicy.pathSegment("a b+c"))
        // Non-ASCII slugs are encoded as their UTF-8 bytes.
        assertEquals("https://shop.example/products/%D8%A8", SitePolicy.productPageUrl("ب"))
        assertEquals(
            "https://shop.example/api/product-images/11111111-1111-4111-8111-111111111111",
            SitePolicy.productImageUrl("11111111-1111-4111-8111-111111111111"),
        )
        // An id that is not a UUID gives null instead of an encoded path.
        assertNull(SitePolicy.productImageUrl("../../admin"))
    }

    @Test
    fun officialPathKeepsOnlyShopPathsUnderThePrefix() {
        // A rooted path and a full https shop URL both normalise to the rooted path.
        // Protocol-relative, foreign or http URLs give null, as do dot or empty segments, another
        // prefix and an unrooted path.
        assertEquals("/products/car", PublicSitePaths.officialPath("/products/car", "/products/"))
        assertEquals("/products/car", PublicSitePaths.officialPath("https://shop.example/products/car", "/products/"))
        listOf(
            "//evil.example/products/car", "https://evil.example/products/car", "http://shop.example/products/car",
            "/products/../admin", "/products//car", "/category/toys", "products/car",
        ).forEach { assertNull(it, PublicSitePaths.officialPath(it, "/products/")) }
    }

    @Test
    fun bannerDestinationsAndImagesRefuseUnsafeTargets() {
        assertEquals("https://shop.example/products/car", PublicSitePaths.bannerDestination("/products/car"))
        // Banner targets may be another https host, but IP literals, .local names, http,
        // protocol-relative and script URLs give null.
        assertEquals("https://partner.example/sale", PublicSitePaths.bannerDestination("https://partner.example/sale"))
        listOf("//evil.example/x", "https://1.2.3.4/x", "https://printer.local/x", "http://partner.example/x", "javascript:alert(1)")
            .forEach { assertNull(it, PublicSitePaths.bannerDestination(it)) }
        // Images resolve only onto the shop host; null, empty, data URIs and foreign hosts give
        // null.
        assertEquals("https://shop.example/img/a.png", PublicSitePaths.imageUrl("/img/a.png"))
        listOf(null, "", "data:image/png;base64,AA", "//evil.example/a.png", "https://evil.example/a.png")
            .forEach { assertNull(it, PublicSitePaths.imageUrl(it)) }
    }
}
