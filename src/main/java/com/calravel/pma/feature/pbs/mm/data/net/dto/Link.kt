package com.calravel.pma.feature.pbs.mm.data.net.dto

/** A show's link to its page elsewhere, by profile. */
class Link(private val value: String, private val profile: Profile?) {
    fun url(): String = value

    fun profile(): Profile? = profile

    @Suppress("EnumEntryName")
    enum class Profile { facebook, twitter, instagram, pinterest, producer, tumblr, youtube }
}
