/*
 * Checked exception the storage classes throw for SQLite open, read and write failures, wrapping
 * the original SQLiteException as its cause.
 */
package jp.co.galmemex.pro.sy306.rfidreader.storage;

public class DatabaseOperationException extends Exception {

	public DatabaseOperationException() {
		super();
	}

	public DatabaseOperationException(String msg) {
		super(msg);
	}

	public DatabaseOperationException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public DatabaseOperationException(Throwable cause) {
		super(cause);
	}
}
