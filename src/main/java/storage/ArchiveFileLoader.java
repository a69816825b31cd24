package storage;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import files.ArchiveFile;

import java.io.IOException;
import java.io.InputStream;

/** Carga en Glide el contenido de un {@link ArchiveFile} como InputStream. */
public class ArchiveFileLoader implements ModelLoader<ArchiveFile, InputStream> {

    @Override
    public LoadData<InputStream> buildLoadData(ArchiveFile model, int width, int height, Options options) {
        // The key depends on the file object, and File equality compares paths, so the same path
        // gives the same cache key even after the contents change.
        return new LoadData<>(new ObjectKey(model), new Fetcher(model));
    }

    @Override
    public boolean handles(ArchiveFile model) {
        // Accepts every ArchiveFile; a bad path only shows up as a failure when opening.
        return true;
    }

    private static class Fetcher implements DataFetcher<InputStream> {
        private final ArchiveFile file;
        private InputStream stream;

        Fetcher(ArchiveFile file) {
            this.file = file;
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
            try {
                // The stream is kept so cleanup can close it once Glide is done with the data.
                stream = file.openInputStream();
            } catch (IOException e) {
                callback.onLoadFailed(e);
                return;
            }
            // Outside the try so that only a failure to open is reported as a load failure.
            callback.onDataReady(stream);
        }

        @Override
        public void cleanup() {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // Nada que hacer.
                }
            }
        }

        @Override
        public void cancel() {
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            // Tells Glide the data comes from the device itself.
            return DataSource.LOCAL;
        }
    }

    public static class Factory implements ModelLoaderFactory<ArchiveFile, InputStream> {
        @Override
        public ModelLoader<ArchiveFile, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // A fresh loader per build; it holds no state.
            return new ArchiveFileLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
