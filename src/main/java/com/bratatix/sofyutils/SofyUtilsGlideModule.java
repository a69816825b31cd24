package com.bratatix.sofyutils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

import files.ArchiveFile;
import storage.ArchiveFileLoader;

import java.io.InputStream;

/** Este fichero es necesario para que la librería Glide detecte nuestros loaders, decoders, etc. */
@GlideModule
public class SofyUtilsGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // ArchiveFileLoader.Factory handles ArchiveFile models and yields InputStream data.
        registry.prepend(ArchiveFile.class, InputStream.class, new ArchiveFileLoader.Factory());
    }
}
