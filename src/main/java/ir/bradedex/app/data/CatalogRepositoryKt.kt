@file:JvmName("CatalogRepositoryKt")

package ir.bradedex.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * A null array gives an empty list; entries that are not objects are dropped and order is kept.
 */
internal fun JSONArray?.orEmptyObjects(): List<JSONObject> {
    if (this == null) return emptyList()
    return (0 until length()).mapNotNull { index -> optJSONObject(index) }
}

internal fun JSONObject.asCategory(): Category = Category(
    id = optString("id"),
    name = optString("name"),
    slug = optString("slug"),
    parentId = optString("parentCategoryId").takeIf { it.isNotBlank() && it != "null" },
    imageUrl = optString("imageUrl").takeIf { it.isNotBlank() && it != "null" },
)

/**
 * Missing price becomes 0.0; compareAtPrice is null when absent or JSON null; inventory is tracked
 * unless stated otherwise.
 */
private fun JSONObject.asVariant(): Variant = Variant(
    id = optString("id"),
    title = optString("title"),
    price = optDouble("price", 0.0),
    compareAtPrice = if (isNull("compareAtPrice")) null else optDouble("compareAtPrice", 0.0),
    stockQuantity = optInt("stockQuantity", 0),
    inStock = optBoolean("inStock", false),
    trackInventory = optBoolean("trackInventory", true),
)

/**
 * brand and description become null when blank or "null"; categoryId stays as returned, possibly
 * empty.
 */
internal fun JSONObject.asProduct(): Product = Product(
    id = optString("id"),
    name = optString("name"),
    slug = optString("slug"),
    categoryId = optString("categoryId"),
    brand = optString("brand").takeIf { it.isNotBlank() && it != "null" },
    description = optString("description").takeIf { it.isNotBlank() && it != "null" },
    variants = optJSONArray("variants").orEmptyObjects().map { it.asVariant() },
)
