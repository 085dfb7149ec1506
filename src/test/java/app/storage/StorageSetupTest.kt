/*
 * Checks that StorageSetup.readLines returns a file's lines without leaving a file descriptor open
 * after each call.
 */
package app.storage

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StorageSetupTest {

    @Test
    fun readLinesClosesTheFile() {
        val file = File.createTempFile("lines", ".txt").apply { writeText("a\nb\n"); deleteOnExit() }
        val open = { File("/proc/self/fd").list()!!.size }
        val before = open()
        repeat(50) { assertEquals(listOf("a", "b"), StorageSetup.readLines(file)) }
        // Fifty leaking calls would add about fifty descriptors, so a rise of under ten allows
        // unrelated churn but catches a leak.
        assertTrue(open() - before < 10)
    }
}
