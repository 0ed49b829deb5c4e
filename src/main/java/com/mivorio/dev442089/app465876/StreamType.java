package com.mivorio.dev442089.app465876;

/**
 * How podcast episodes are played: streamed, or downloaded first.
 */
public enum StreamType {
	STREAM,
	DOWNLOAD
}
