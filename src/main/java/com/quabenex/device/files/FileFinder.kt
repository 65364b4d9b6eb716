/*
 * Builds FileInfo records for filesystem entries: list covers one directory level, find recurses
 * with a name regex, and both use getInfo, which SerialPortFinder also calls.
 */
package com.quabenex.device.files

import java.io.File

class FileFinder {
    companion object {
        /**
         * Flags join in the order R, W, X, H, so a readable, writable, visible, non-executable
         * file yields "RW".
         */
        fun getInfo(file: File) = FileInfo(
            file.name,
            file.absolutePath,
            file.length(),
            file.isDirectory,

            (if (file.canRead()) "R" else "")
                    + (if (file.canWrite()) "W" else "")
                    + (if (file.canExecute()) "X" else "")
                    + (if (file.isHidden) "H" else "")
        )
    }





    fun list(dir: String): List<FileInfo> {
        val fileInfoList = ArrayList<FileInfo>()

        // A path that is no readable directory lists nothing.
        val filelist: Array<File> = File(dir).listFiles() ?: emptyArray()

        for (f in filelist) {
            fileInfoList.add(getInfo(f))
        }
        return fileInfoList
    }

    fun find(dir: String, regex: String): List<FileInfo> {
        val fileInfoList = ArrayList<FileInfo>()

        for (f in File(dir).listFiles() ?: emptyArray()) {
            // The whole name must match, and a directory whose name fails is skipped along with
            // everything under it.
            if (regex.isNotEmpty() && !f.name.matches(Regex(regex))) continue

            if (f.isDirectory) {
                // A directory's matching contents come before the directory itself.
                fileInfoList.addAll(find(f.absolutePath, regex))
            }
            fileInfoList.add(getInfo(f))
        }

        return fileInfoList
    }


}
