package com.elviza.androidstreamer

import kotlin.jvm.internal.FunctionReferenceImpl

// The string facade class is not visible from Kotlin source, so it is looked up by name.
private object NotBlankFunction : FunctionReferenceImpl(
    1,
    Class.forName("kotlin.text.StringsKt"),
    "isNotBlank",
    "isNotBlank(Ljava/lang/CharSequence;)Z",
    1
), Function1<String, Boolean> {
    /**
     * True only when some character is not whitespace, so an empty string gives false.
     */
    override fun invoke(p0: String): Boolean = !p0.isBlank()
}
