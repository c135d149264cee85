/*
 * Tells whether a nullable string holds at least one character.
 */
package com.calravel.commons.extension.kotlin

fun String?.isNeitherNullNorEmpty(): Boolean = !isNullOrEmpty()
