package com.renlalia.local_image_provider

import android.content.Context

import com.bumptech.glide.d_2
import com.bumptech.glide.load.o.j_2
import com.bumptech.glide.q.h_2
import com.bumptech.glide.r.b_2

class LocalImageProviderGlideModule : com.bumptech.glide.o.a() {

        override fun b(context: Context, builder: d_2) {
            super.b(context, builder)
            var requestOptions = h_2()
            requestOptions = requestOptions.g(j_2.a_4) as h_2
            // Millis cut to Int and then to Short keep only the low 16 bits, so the value repeats
            // every 65,536 ms.
            requestOptions.a0(b_2(System.currentTimeMillis().toInt().toShort()))
        }
    }
