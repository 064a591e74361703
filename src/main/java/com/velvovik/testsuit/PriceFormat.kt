/*
 * One shared price format with up to four decimals and a dot separator in every locale; 2.0 prints
 * as "2" and 0.5 as "0.5".
 */
package com.velvovik.testsuit

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

internal object PriceFormat {

    val format: DecimalFormat = DecimalFormat("#.#", DecimalFormatSymbols
        .getInstance(Locale.ENGLISH))
        .apply {
            maximumFractionDigits = 4
        }
}
