/*
 * Glide module that makes Glide prefer ARGB_8888 when decoding bitmaps and registers no extra
 * components.
 */
package com.tordenor.hoteltransylvania33song;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Prefer 32-bit bitmaps when decoding
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Nothing is registered, so Glide keeps its default loaders.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
