/*
 * Supplies the app-wide Coil image loader through ImageLoaderFactory, using a dedicated OkHttp
 * client and crossfaded image display.
 */
package com.zenbevo.aida

import android.app.Application

import coil.ImageLoader
import coil.ImageLoaderFactory

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

class AidaApp : Application(), ImageLoaderFactory {
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient {
                // Reads and whole calls may take 120 seconds, so slow large images still load;
                // connecting gets 30.
                OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(120, TimeUnit.SECONDS)
                    .callTimeout(120, TimeUnit.SECONDS)
                    .build()
            }
            .crossfade(true)
            .build()
}
