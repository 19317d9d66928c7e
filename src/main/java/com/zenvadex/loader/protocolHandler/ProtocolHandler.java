/*
 * Abstract source of input files, chosen by protocol: create reads the configured input protocol
 * and builds the matching concrete handler, which then serves paths as a File or an InputStream.
 * Subclasses share the configuration through getConf, and handlers are AutoCloseable so callers
 * can hold them in try-with-resources.
 */
package com.zenvadex.loader.protocolHandler;

import com.zenvadex.loader.core.LoaderConf;

import java.io.File;
import java.io.InputStream;
import java.util.Optional;

public abstract class ProtocolHandler implements AutoCloseable {

    private final LoaderConf conf;

    public static enum PROTOCOL {
        LOCAL, SMB, FTP, HDFS
    }

    public static ProtocolHandler create(LoaderConf conf) {
        PROTOCOL protocol = conf.getInputProtocol();
        switch (protocol) {
            case LOCAL:
                return new LocalProtocolHandler(conf);
            case SMB:
                return new SmbHandler(conf);
            // FTP and HDFS are enum values but reach this branch, so only LOCAL and SMB yield a
            // handler.
            default:
                throw new RuntimeException("protocol not support");
        }
    }

    public ProtocolHandler(LoaderConf conf) {
        this.conf = conf;
    }

    protected LoaderConf getConf() {
        return conf;
    }

    public abstract Optional<File> readFile(String path);

    public abstract InputStream getInputStream(String path) throws Exception;

}
