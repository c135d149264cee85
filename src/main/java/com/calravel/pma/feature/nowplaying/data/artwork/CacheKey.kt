/*
 * Wraps a string array as a map key whose equality and hash follow the array's contents, not its
 * identity, so equal term lists match.
 */
package com.calravel.pma.feature.nowplaying.data.artwork

class CacheKey(
    val args: Array<String>
) {
    override fun equals(other: Any?): Boolean {
        return this === other || other is CacheKey && args.contentEquals(other.args)
    }

    override fun hashCode(): Int {
        return args.contentHashCode()
    }

    companion object {
        @JvmStatic
        fun from(vararg args: String): CacheKey {
            return CacheKey(arrayOf(*args))
        }
    }
}
