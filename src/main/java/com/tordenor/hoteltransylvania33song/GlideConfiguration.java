package com.tordenor.hoteltransylvania33song;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * Changes only the decode format; other builder settings stay untouched.
     */
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer 32-bit bitmaps when decoding
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
