/*
 * Runnable that shows a billing problem message in a "Billing Issue" alert with an OK-only button.
 */
package com.eldaro.moondrops

import org.jetbrains.anko.alert

internal class BillingIssueAlert(private val activity:MainActivity, private val msg:String): Runnable {
    override fun run() {
        activity.alert(msg, "Billing Issue", billingIssueDialogBuilder).show()
    }
}
