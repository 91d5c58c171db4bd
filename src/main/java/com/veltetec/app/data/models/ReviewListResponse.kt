/*
 * Pairs a list of ReviewInfo with a total that comes as its own field rather than from the list's
 * size.
 */
package com.veltetec.app.data.models

data class ReviewListResponse(
    val total: Int,
    val reviews: List<ReviewInfo>
)
