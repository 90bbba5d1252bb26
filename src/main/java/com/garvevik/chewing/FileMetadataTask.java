package com.garvevik.chewing;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Checks that a sound file can be opened and read; a file carries no stream figures. */
public class FileMetadataTask extends MetadataTask<String> {

    public FileMetadataTask(final Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata read(final String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            // One byte proves the file can be opened and read. A zero-length file counts as
            // unreadable.
            if (in.read() < 0) {
                throw new IOException("Empty sound: " + path);
            }
        }
        return StreamMetadata.empty();
    }
}
