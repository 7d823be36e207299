/*
 * A predicate that is true when a string has any non-whitespace character, so empty strings give
 * false.
 */
package com.elviza.androidstreamer

internal object NotBlankFunction : (String) -> Boolean {
    override fun invoke(value: String): Boolean = !value.isBlank()
}
