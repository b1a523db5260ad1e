/*
 * Signals an expired customer login session as an IOException.
 */
package ir.bradedex.app.account

import java.io.IOException

class ExpiredCustomerSession : IOException("نشست ورود منقضی شده است.")
