package com.lanvanix.signage

import java.io.ByteArrayOutputStream
import java.io.InputStream

/**
 * Throws once the total would exceed maximum, discarding what was read.
 */
internal fun InputStream.readBytesBounded(maximum: Int): ByteArray {
    val output = ByteArrayOutputStream(); val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = read(buffer)
        if (read < 0) return output.toByteArray()
        require(output.size() + read <= maximum)
        output.write(buffer, 0, read)
    }
}
