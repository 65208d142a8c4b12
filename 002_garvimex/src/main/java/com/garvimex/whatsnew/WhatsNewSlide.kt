/*
 * One slide: image hint plus Russian and English captions, default empty.
 */
package com.garvimex.whatsnew

data class WhatsNewSlide(
    val imageHint: String = "",
    val captionRu: String = "",
    val captionEn: String = "",
)
