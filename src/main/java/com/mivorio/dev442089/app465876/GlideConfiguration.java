/*
 * Glide module that asks Glide to decode images as ARGB_8888 when it can, and that adds no extra
 * components.
 */
package com.mivorio.dev442089.app465876;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override public final void applyOptions(Context context, GlideBuilder builder) {
        // Apply options to the builder here.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide's default components stay as they are.
     */
    @Override public final void registerComponents(Context context, Glide glide) {
    }
}
