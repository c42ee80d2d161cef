package com.elralin.pgp;

/**
 * Compression algorithm type
 * 
 */
public enum CompressionAlgorithm {
	ZLIB, ZIP, BZIP2, UNCOMPRESSED
}
