/*
 * Pairs an integer rating with review text, which the constructor defaults to empty.
 */
package com.veltetec.app.data.models

data class ReviewCreate(
    val rating: Int,
    val text: String = ""
)
