/*
 * Keeps encrypted blobs under baseDir/sub/file, sealing them for userId on write and opening them
 * on read. Writes go to a .tmp sibling and are then renamed, so the target is never left
 * half-written. read returns null when the file is missing or unreadable, or else whatever open
 * returns.
 */
package expo.modules.ourspacelibsignal

import java.io.File

class SealedFileStore(
    private val crypto: MasterKeyCrypto,
    private val userId: String,
    private val baseDir: File,
) {
    /**
     * Only write passes create = true, so read, delete and exists never make directories.
     */
    private fun subDir(sub: String, create: Boolean): File {
        val d = File(baseDir, sub)
        if (create) d.mkdirs()
        return d
    }

    fun write(sub: String, file: String, plaintext: ByteArray) {
        val sealed = crypto.seal(userId, plaintext)
        val parent = subDir(sub, create = true)
        val target = File(parent, file)
        val tmp = File(parent, "$file.tmp")
        tmp.writeBytes(sealed)
        if (!tmp.renameTo(target)) {
            // Retry after deleting an existing target.
            target.delete()
            if (!tmp.renameTo(target)) {
                // If the second rename also fails, the temp file is dropped and Seal is thrown.
                tmp.delete()
                throw LibsignalStoreError.Seal
            }
        }
    }

    fun read(sub: String, file: String): ByteArray? {
        val target = File(subDir(sub, false), file)
        if (!target.exists()) return null
        val sealed = try {
            target.readBytes()
        } catch (_: Exception) {
            return null
        }
        return crypto.open(userId, sealed)
    }

    fun delete(sub: String, file: String) {
        val target = File(subDir(sub, false), file)
        if (target.exists()) target.delete()
    }

    fun exists(sub: String, file: String): Boolean =
        File(subDir(sub, false), file).exists()
}
