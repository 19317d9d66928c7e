/*
 * Serves input files straight from the local file system: readFile checks that the path exists,
 * getInputStream opens it, and close has nothing to release.
 */
package com.zenvadex.loader.protocolHandler;

import com.zenvadex.loader.core.LoaderConf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Optional;

/**
 * Reads the input file from the local file system.
 */
public class LocalProtocolHandler extends ProtocolHandler {

    LocalProtocolHandler(LoaderConf conf) {
        super(conf);
    }

    @Override
    public Optional<File> readFile(String path) {
        File file = new File(path);
        // File.exists is also true for a directory, so a directory path yields a present Optional
        // here.
        return file.exists() ? Optional.of(file) : Optional.empty();
    }

    @Override
    public InputStream getInputStream(String path) throws FileNotFoundException {
        // Each call opens a new stream that this class does not track, so the caller must close
        // it.
        return new FileInputStream(path);
    }

    @Override
    public void close() throws Exception {
    }

}
