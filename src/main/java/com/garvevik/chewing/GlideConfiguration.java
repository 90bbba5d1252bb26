/*
 * A Glide module that changes only the builder's decode setting during Glide's setup.
 * registerComponents is empty, so it adds no loaders or decoders.
 */
package com.garvevik.chewing;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

// Uses ARGB_8888 as the default decode format
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // PREFER makes this a preference, so Glide may still decode some images to another format.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
