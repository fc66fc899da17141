package com.dorvavex.nzsarki;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    // decode images as ARGB_8888
    @Override
    public final void a(f_2 builder) {
        // Overrides the builder's decode format so images keep full colour and alpha.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
