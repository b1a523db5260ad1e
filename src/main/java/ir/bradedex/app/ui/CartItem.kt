/*
 * Holds one cart entry: a product, its chosen variant and the quantity.
 */
package ir.bradedex.app.ui

import ir.bradedex.app.data.Product
import ir.bradedex.app.data.Variant

data class CartItem(
    val product: Product,
    val variant: Variant,
    val quantity: Int
)
