package com.bratatix.sofyutils;

import android.content.Context;

import b1.a_2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;

import storage.ArchiveFile;
import storage.ArchiveFileLoader;

import java.io.InputStream;

/** Este fichero es necesario para que la librería Glide detecte nuestros loaders, decoders, etc. */
public class SofyUtilsGlideModule extends a_2 {
    @Override
    public void a(Context context, Glide glide, Registry registry) {
        // ArchiveFileLoader.Factory handles ArchiveFile models and yields InputStream data.
        registry.o(ArchiveFile.class, InputStream.class, new ArchiveFileLoader.Factory());
    }
}
