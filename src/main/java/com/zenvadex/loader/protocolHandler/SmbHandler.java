/*
 * Serves files over SMB using the jcifs library. One set of NTLM credentials is built from the
 * configuration when the handler is constructed. getInputStream resolves the path, confirms the
 * file exists and opens a stream on it.
 */
package com.zenvadex.loader.protocolHandler;

import com.zenvadex.loader.core.LoaderConf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.Optional;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public  class SmbHandler extends ProtocolHandler{

    private final NtlmPasswordAuthentication smbAuth;
    private static final Log LOG = LogFactory.getLog(SmbHandler.class);

    SmbHandler(LoaderConf conf) {
        super(conf);
        // Built once from the configured username and password and reused for every getInputStream
        // call on this handler.
        smbAuth = new NtlmPasswordAuthentication("", conf.getProtocolAuthUsername(), conf.getProtocolPW());
    }

    @Override
    public Optional<File> readFile(String path) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public InputStream getInputStream(String path) throws SmbException, MalformedURLException, UnknownHostException, FileNotFoundException {
        LOG.info(path);
        // The path is handed to SmbFile as given, so it must be a full SMB URL; a malformed one
        // raises MalformedURLException here.
        SmbFile file = new SmbFile(path, smbAuth
        );
        // Checking existence first makes a missing remote file surface as the standard
        // FileNotFoundException carrying the path.
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        return new SmbFileInputStream(file);
    }

    @Override
    public void close() throws Exception {
    }

}
