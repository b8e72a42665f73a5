/*
 * OK click handler for the billing issue alert; its body takes no action.
 */
package com.eldaro.moondrops

import android.content.DialogInterface

internal val billingIssueOkClick = { _:DialogInterface -> }
