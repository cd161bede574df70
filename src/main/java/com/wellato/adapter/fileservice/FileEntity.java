package com.wellato.adapter.fileservice;

import java.io.File;
import java.time.Instant;

/**
 * A file (or folder) of the file service as listed to clients.
 */
public class FileEntity {

    /** Kind of entry. */
    public enum FileType {
        FILE("File"),
        DIRECTORY("Directory");

        private final String name;

        FileType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final String name;
    private final FileType type;
    private final String lastUpdatedDate;
    private final long sizeInBytes;

    public FileEntity(String name, FileType type, String lastUpdatedDate, long sizeInBytes) {
        this.name = name;
        this.type = type;
        this.lastUpdatedDate = lastUpdatedDate;
        this.sizeInBytes = sizeInBytes;
    }

    /** The entry for a file on disk (last change as ISO-8601 UTC). */
    public static FileEntity of(File file) {
        return new FileEntity(file.getName(), file.isDirectory() ? FileType.DIRECTORY : FileType.FILE,
                Instant.ofEpochMilli(file.lastModified()).toString(), file.isDirectory() ? 0L : file.length());
    }

    public String getName() {
        return name;
    }

    public FileType getType() {
        return type;
    }

    public String getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }
}
