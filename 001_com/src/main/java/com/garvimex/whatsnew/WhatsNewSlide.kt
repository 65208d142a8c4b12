/*
 * Holds an optional image hint and Russian and English captions for one slide.
 */
package com.garvimex.whatsnew

data class WhatsNewSlide(
    val imageHint: String = "",
    val captionRu: String = "",
    val captionEn: String = "",
)
