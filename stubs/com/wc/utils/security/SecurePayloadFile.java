// Stand-in for the maker's secure payload file library (signed and encrypted files that hold the
// product's licences). It can not be had, and no key is made: this stand-in verifies and writes
// nothing, so every read and write reports FAILURE and no licence is ever loaded from it.
package com.wc.utils.security;

import com.wc.utils.serialization.JacksonJSONSerialization;

public final class SecurePayloadFile<T> {

	public enum MODE { READ, WRITE }

	public enum READ_STATUS { SUCCESS, FAILURE }

	public enum WRITE_STATUS { SUCCESS, FAILURE }

	private final String path;
	private T payload;

	private SecurePayloadFile(String path) {
		this.path = path;
	}

	public static <T> SecurePayloadFile<T> fileSystemSource(JacksonJSONSerialization<T> serialization, String path, MODE mode) {
		return new SecurePayloadFile<>(path);
	}

	public void setPayload(T payload) {
		this.payload = payload;
	}

	/** The payload set on this handle; nothing is ever read into it. */
	public T getPayload() {
		return payload;
	}

	/** No payload of the file at the path can be verified here. */
	public READ_STATUS readFile() {
		return READ_STATUS.FAILURE;
	}

	/** No signed payload can be written here. */
	public WRITE_STATUS writeFile() {
		return WRITE_STATUS.FAILURE;
	}

	@Override
	public String toString() {
		return "SecurePayloadFile(" + path + ")";
	}
}
