// Stand-in for the maker's file library (cn.android.file), which can't be had: only the members this project calls.
package cn.android.file

import java.io.File

/**
 * Appends text to one file, creating its folders and the file as needed.
 */
class FileHelper {
    private lateinit var file: File

    fun setFilePath(path: String, name: String) {
        file = File(path, name)
    }

    fun writeData(data: String) {
        file.parentFile?.mkdirs()
        file.appendText(data)
    }

    /** Like [writeData], ending the text with a line break when [newLine] is set; reports the outcome. */
    fun writeData(data: String, newLine: Boolean, onSuccess: () -> Unit, onError: (Exception) -> Unit) {
        try {
            writeData(if (newLine) data + "\n" else data)
            onSuccess()
        } catch (e: Exception) {
            onError(e)
        }
    }
}
