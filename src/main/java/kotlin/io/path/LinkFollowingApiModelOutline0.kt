/*
 * Static helpers that build a FileSystemException from a message and assign content MIME types to
 * an EditorInfo, plus two empty methods.
 */
package kotlin.io.path

import android.view.inputmethod.EditorInfo
import java.nio.file.FileSystemException

object LinkFollowingApiModelOutline0 {
    @JvmStatic
    fun createFileSystemException(s: String?): FileSystemException = FileSystemException(s)
    @JvmStatic
    fun noOp() {}
    @JvmStatic
    fun setContentMimeTypes(info: EditorInfo, contentMimeTypes: Array<String>?) {
        // A null array is stored as is, which clears any content MIME types set earlier.
        info.contentMimeTypes = contentMimeTypes
    }
    @JvmStatic
    fun noOp2() {}
}
