/*
 * Sets Glide's app-wide default request options: all data is cached on disk, and every request is
 * keyed with a signature taken from the clock when Glide applies its options.
 */
package com.renlalia.local_image_provider

import android.content.Context

import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey

@GlideModule
class LocalImageProviderGlideModule : com.bumptech.glide.module.AppGlideModule() {

        override fun applyOptions(context: Context, builder: GlideBuilder) {
            super.applyOptions(context, builder)
            val requestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
            // The millisecond clock is cut to Int and then to Short, so the key is one 16-bit
            // value fixed for this process. A later start usually gets a different value and so
            // misses the earlier disk entries.
            builder.setDefaultRequestOptions(requestOptions.signature(ObjectKey(System.currentTimeMillis().toInt().toShort())))
        }
    }
