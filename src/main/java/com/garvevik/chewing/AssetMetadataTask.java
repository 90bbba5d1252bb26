package com.garvevik.chewing;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Checks that an asset sound can be opened and read; an asset carries no stream figures. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(final Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata read(final AssetFileDescriptor descriptor) throws IOException {
        // Closing the stream also closes the descriptor.
        try (InputStream in = descriptor.createInputStream()) {
            // One byte shows that the asset opens and holds data. A read that ends at once (-1) is
            // a failure.
            if (in.read() < 0) {
                throw new IOException("Empty sound");
            }
        }
        // Success gives no figures; failure is the IOException.
        return StreamMetadata.empty();
    }
}
