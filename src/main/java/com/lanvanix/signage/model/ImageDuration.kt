/*
 * Image display time in milliseconds, limited to one second through one hour.
 */
package com.lanvanix.signage.model

@JvmInline
value class ImageDuration(val milliseconds: Long) {
    init {
        require(milliseconds in 1_000L..3_600_000L) { "Duração da imagem fora dos limites." }
    }
}
