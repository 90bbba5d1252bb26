package com.garvevik.chewing;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

// Uses ARGB_8888 as the default decode format
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Makes Glide decode bitmaps as ARGB_8888 by default instead of its lower-quality default
        // format.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
