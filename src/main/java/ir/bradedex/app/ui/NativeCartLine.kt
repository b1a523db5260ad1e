/*
 * Holds one native cart line: a public product and its quantity, with no variant.
 */
package ir.bradedex.app.ui

import ir.bradedex.app.data.PublicProduct

internal data class NativeCartLine(
    val product: PublicProduct,
    val quantity: Int
)
