/*
 * Exercises the parsers that turn shop pages into catalog data. They are the HTML card scraper,
 * the merge of home and listing catalogs, and the decoder that joins self.__next_f.push string
 * chunks. The readers built on that decoded text cover home presentation, the catalog's products
 * and categories, and one product's published variants. Each case feeds small hand-built markup or
 * JSON and checks what is kept, what is made an absolute shop URL, and what is dropped as a
 * duplicate, unsafe or incomplete entry.
 */
package ir.bradedex.app.data

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PublicPageParsersTest {
    private val uuid1 = "11111111-1111-4111-8111-111111111111"
    private val uuid2 = "22222222-2222-4222-8222-222222222222"

    /** One flight script, as the site embeds its JSON. */
    private fun push(json: String) = "<script>self.__next_f.push([1,${JSONArray().put(json).toString().drop(1).dropLast(1)}])</script>"

    @Test
    fun htmlCardsCategoriesAndBanners() {
        // Expected: the banner image on evil.example is dropped. The first card prefers data-src
        // over src, trims its name and takes its labels from the priceBox and productBottom spans.
        // The repeated /products/car, the ../admin path and the blank name give no card. The
        // placeholder.svg category link loses to the later Toys link, which has a real image.
        val html = """
            <section class="sliderSection_a"><a href="/category/toys"><img src="/img/b1.png"></a><img src="https://evil.example/b.png"></section>
            <article class="productCard_x"><a href="/products/car"><img data-src="/img/car.png" src="/img/lazy.png"><h3> Car </h3></a>
              <div class="priceBox_y"><strong>۱۲۰٬۰۰۰ تومان</strong></div><div class="productBottom_z"><span>موجود</span></div></article>
            <article class="productCard_x"><a href="/products/car"><h3>Duplicate</h3></a></article>
            <article class="productCard_x"><a href="/products/../admin"><h3>Escape</h3></a></article>
            <article class="productCard_x"><a href="/products/blank"><h3> </h3></a></article>
            <a href="/category/toys"><img src="/img/placeholder.svg"><strong>Toys</strong></a>
            <a href="/category/toys"><img src="/img/toys.png">Toys again</a>
        """
        val catalog = PublicHtmlCatalogParser.parse(html)
        // Relative image paths become absolute on the shop host; the price label is kept as
        // written, Persian digits and separator included.
        assertEquals(listOf(PublicProduct("Car", "/products/car", "۱۲۰٬۰۰۰ تومان", "موجود", "https://shop.example/img/car.png")), catalog.products)
        // Only one category per path survives, and it carries the second link's text and image.
        assertEquals(listOf(PublicCategory("Toys again", "/category/toys", "https://shop.example/img/toys.png")), catalog.categories)
        // The banner link stays relative here, whereas the slider JSON read by
        // PublicHomePresentation yields an absolute destination.
        assertEquals(listOf(PublicBanner("https://shop.example/img/b1.png", "/category/toys")), catalog.banners)
    }

    @Test
    fun combineKeepsListingFirstAndFillsGapsFromHome() {
        val home = PublicCatalog(
            products = listOf(PublicProduct("Car", "/products/car", "100", null, null), PublicProduct("Ball", "/products/ball", "5", null, null)),
            categories = listOf(PublicCategory("Toys", "/category/toys")),
            banners = listOf(PublicBanner("https://shop.example/b.png")),
            contact = PublicStoreContact(supportPhone = "02112345678"),
        )
        val listing = PublicCatalog(
            products = listOf(PublicProduct("Doll", "/products/doll", "7", null, null), PublicProduct("Car", "/products/car", null, null, null, listOf(uuid1))),
            categories = listOf(PublicCategory("Toys", "/category/toys", "https://shop.example/t.png", uuid1, uuid2)),
        )
        // Listing products come first in listing order, then home-only ones. Car takes its
        // category ids from the listing and its null price from home, giving 100. The listing's
        // richer Toys category replaces the home one. Banners and contact come from home, which
        // alone has them.
        val combined = PublicHtmlCatalogParser.combine(home, listing)
        assertEquals(listOf("/products/doll", "/products/car", "/products/ball"), combined.products.map { it.path })
        assertEquals("100", combined.products[1].priceLabel)
        assertEquals(PublicCategory("Toys", "/category/toys", "https://shop.example/t.png", uuid1, uuid2), combined.categories.single())
        assertEquals(home.banners, combined.banners)
        assertEquals(home.contact, combined.contact)
    }

    @Test
    fun flightTextJoinsStringPushesOnly() {
        // push turns the text into a JSON string literal by taking JSONArray's output without its
        // brackets. The numeric push must be skipped. Decoding joins the two string pushes with
        // one level of escaping undone, so x\"y stays as the JSON escape inside the result.
        val html = push("{\"a\":\"x\\\"y\"}") + "<script>self.__next_f.push([1, 42])</script>" + push("tail")
        assertEquals("{\"a\":\"x\\\"y\"}tail", PublicFlightText.decode(html))
    }

    @Test
    fun homePresentationReadsSectionsLocationsLinksAndPhone() {
        // Expected: one banner from the first slider, the image /img/s1.png with its href made
        // absolute. Its repeat without an href and the protocol-relative image are dropped, and
        // the disabled slider and the richText section add nothing. The location with 0,0
        // coordinates keeps no coordinates, and the nameless one goes. The empty label falls back
        // to the platform, and the http and disabled links go.
        val json = """{"sections":[
            {"type":"slider","config":{"images":[{"url":"/img/s1.png","href":"/products/car"},{"url":"/img/s1.png"},{"url":"//evil.example/x.png"}]}},
            {"type":"slider","enabled":false,"config":{"images":[{"url":"/img/off.png"}]}},
            {"type":"richText","config":{"images":[{"url":"/img/text.png"}]}}],
          "locations":[{"id":"1","name":"شعبه مرکزی","addressLine":"تهران، خیابان یک","workingHours":"۹ تا ۲۱","latitude":0,"longitude":0},{"name":"","addressLine":""}],
          "socialLinks":[{"label":"","platform":"instagram","url":"https://instagram.example/shop"},{"label":"old","url":"http://x.example"},{"label":"off","enabled":false,"url":"https://y.example"}],
          "supportPhone":"021-1234 5678"}"""
        val result = PublicHomePresentation.parse(push(json))
        assertEquals(listOf(PublicBanner("https://shop.example/img/s1.png", "https://shop.example/products/car")), result.banners)
        assertEquals(listOf(PublicStoreLocation("شعبه مرکزی", "تهران، خیابان یک", hours = "۹ تا ۲۱")), result.contact.locations)
        assertEquals(listOf(PublicSocialLink("instagram", "https://instagram.example/shop")), result.contact.socialLinks)
        assertEquals("021-1234 5678", result.contact.supportPhone)
        // A phone value with letters becomes null, while the digits, dash and space form above is
        // kept as given.
        assertNull(PublicHomePresentation.parse(push("""{"supportPhone":"call us"}""")).contact.supportPhone)
    }

    @Test
    fun nextCatalogProductsAndCategories() {
        // Expected: Car keeps only its UUID category id, once, drops "bad", and counts as in stock
        // because one variant is. It also gets an image URL from its UUID id. Doll has no
        // variants, so it is out of stock, and its non-UUID id gives no image. The product with
        // slug a/b, the one with a blank name and the category with a non-UUID id are all dropped.
        val json = """{"products":[
            {"id":"$uuid1","slug":"car","name":"Car","categoryId":"$uuid2","categoryIds":["$uuid2","bad"],"variants":[{"inStock":false},{"inStock":true}]},
            {"id":"x","slug":"doll","name":"Doll","variants":[]},
            {"id":"$uuid1","slug":"a/b","name":"Slash"},
            {"slug":"nameless","name":" "}],
          "categories":[{"id":"$uuid2","slug":"toys","name":"Toys","parentCategoryId":"$uuid1"},{"id":"no-uuid","slug":"x","name":"X"}]}"""
        val decoded = PublicFlightText.decode(push(json))
        assertEquals(listOf(
            PublicProduct("Car", "/products/car", null, "موجود", "https://shop.example/api/product-images/$uuid1", listOf(uuid2)),
            PublicProduct("Doll", "/products/doll", null, "ناموجود", null),
        ), PublicNextCatalog.products(decoded))
        // The category's own id follows the null image, then the parent id.
        assertEquals(listOf(PublicCategory("Toys", "/category/toys", null, uuid2, uuid1)), PublicNextCatalog.categories(decoded))
    }

    @Test
    fun publishedProductNeedsMatchingSlugAndACompleteVariantList() {
        // Builds a product page whose flight JSON holds the product among other keys; the slug
        // argument lets a case vary its spelling or value.
        fun page(slug: String, variants: String) = "<html>" + push("""{"other":1,"product":{"slug":"$slug","kind":"Physical","variants":[$variants]}}""") + "</html>"
        val good = """{"id":"$uuid1","title":"","price":1000,"inStock":true},{"id":"$uuid2","title":"Blue","price":1200.5,"inStock":false}"""
        // The slug Car matches the path /products/car, so case is ignored. The blank first title
        // is replaced by the fixed default label, and the integer price 1000 reads as 1000.0.
        assertEquals(
            PublishedProductVariants("/products/car", "Physical", listOf(PublishedVariant(uuid1, "گزینه اصلی", 1000.0, true), PublishedVariant(uuid2, "Blue", 1200.5, false))),
            PublishedProductParser.extract(page("Car", good), "/products/car"),
        )
        // A page whose slug differs from the requested path gives null.
        assertNull(PublishedProductParser.extract(page("ball", good), "/products/car"))
        // One variant with a non-UUID id voids the whole list instead of being skipped.
        assertNull(PublishedProductParser.extract(page("car", """$good,{"id":"not-a-uuid","price":5}"""), "/products/car"))
        // A negative price also voids the result.
        assertNull(PublishedProductParser.extract(page("car", """{"id":"$uuid1","price":-1}"""), "/products/car"))
        // A path with a dot segment is refused even though it would normalise to /products/car.
        assertNull(PublishedProductParser.extract(page("car", good), "/products/x/../car"))
    }
}
