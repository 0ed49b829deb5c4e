package com.mivorio.dev442089.app465876;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Picked up as the app's Glide configuration.
 */
public class GlideConfiguration implements a {
    /**
     * PREFER_ARGB_8888 spends more memory per bitmap for full colour and alpha.
     */
    @Override public final void a(f_2 builder) {
        // Apply options to the builder here.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
