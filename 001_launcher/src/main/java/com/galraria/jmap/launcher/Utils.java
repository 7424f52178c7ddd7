/*
 * Static helpers for the launcher: the per-user .jmap folder, a default TLS socket factory, HTTP
 * downloads, MD5 checksums and text replacement. Both public getFile overloads hand a body writer
 * to the private getFile. That method opens the connection, reads the status and passes the body
 * stream to the writer only on 200. The status is returned either way, so callers must check it
 * themselves, because a non-200 answer throws nothing and writes nothing.
 */
package com.galraria.jmap.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Utils
{
	private static final Logger log = LogManager.getLogger(Utils.class);

	private interface BodyWriter
	{
		void write(InputStream in) throws IOException;
	}

	private Utils() {
	}

	public static File getDotJMapFile() {
		return new File(System.getProperty("user.home"), ".jmap");
	}

	public static void initSsl() {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null arguments make the context use the default key managers, trust managers and
			// random source. The result becomes the default factory for every later
			// HttpsURLConnection.
			sslContext.init(null, null, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		}
		catch(GeneralSecurityException e) {
			log.error("Unable to initialize SSL.", e);
		}
	}

	public static int getFile(String url, OutputStream out) throws IOException {
		return getFile(url, in -> in.transferTo(out));
	}

	public static int getFile(String url, File file) throws IOException {
		return getFile(url, in -> {
			// The absolute form is needed because a bare relative name has no parent, and
			// getParentFile would return null.
			file.getAbsoluteFile().getParentFile().mkdirs();
			// An earlier copy at the same path is overwritten rather than causing a
			// FileAlreadyExistsException.
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		});
	}

	private static int getFile(String url, BodyWriter bodyWriter) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		int statusCode = connection.getResponseCode();
		// For any other status the body is not read and the target stream or file is left
		// untouched.
		if (statusCode == HttpURLConnection.HTTP_OK) {
			try(InputStream in = connection.getInputStream()) {
				bodyWriter.write(in);
			}
		}
		return statusCode;
	}

	public static String getChecksum(byte[] data) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
		}
		catch(NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns an empty string for a missing file or a directory without touching the digest.
	 * Otherwise digest() at the end also resets the caller's MessageDigest, so the same instance
	 * can be passed again for the next file.
	 */
	public static String getFileChecksum(MessageDigest messageDigest, File file) throws IOException {
		if (!file.isFile()) {
			return "";
		}
		try(InputStream in = new DigestInputStream(new FileInputStream(file), messageDigest)) {
			// Reading through the DigestInputStream feeds every byte of the file into the digest.
			// The bytes themselves are discarded.
			in.transferTo(OutputStream.nullOutputStream());
		}
		return HexFormat.of().formatHex(messageDigest.digest());
	}

	public static String replace(String text, String target, String replacement) {
		return text.replace(target, replacement);
	}
}
