/*
 * Holds an AdColony app ID and per-format ad IDs, each defaulting to empty.
 */
package com.cleversolutions.internal.adapters

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming this class.
 */
@Keep
internal data class AdColonyParams(
    var appId: String = "",

    var banner_Id: String = "",
    var inter_Id: String = "",
    var reward_Id: String = "",
)
