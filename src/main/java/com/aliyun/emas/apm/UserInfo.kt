package com.aliyun.emas.apm

import com.aliyun.emas.apm.user.UserProvider

/**
 * The current user, sent with each report that gives none of its own.
 */
object UserInfo : UserProvider {
    @JvmField
    @Volatile
    var userId: String? = null

    @JvmField
    @Volatile
    var userNick: String? = null

    override fun getUserId(): String? = userId

    override fun getUserNick(): String? = userNick
}
