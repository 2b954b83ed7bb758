/*
 * Holds an application context and access token together as one immutable value.
 */
package app.beacon

import android.content.Context

data class MibeFenInitData(
    val applicationContext: Context,
    val accessToken: String
)
