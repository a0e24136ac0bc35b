/*
 * Immutable JAN/serial pair used as the de-duplication key for SGTIN-96 reads and as the row read
 * from and written to the database.
 */
package jp.co.galmemex.pro.sy306.rfidreader.storage.adapt_retailing;

import androidx.annotation.NonNull;

import jp.co.galmemex.pro.sy306.rfidreader.tag.SGTIN96Tag;

/**
 * JANコードと通し番号によるタグ定義
 */
public final class AdaptRetailingTagData implements Comparable<AdaptRetailingTagData> {
	/**
	 * JANコード
	 */
	public @NonNull final String jan;
	/**
	 * 固有通し番号
	 */
	public @NonNull final String serial;

	/**
	 * Precomputed once from the final fields as jan.hashCode()*298349 + serial.hashCode(), with
	 * int overflow simply wrapping; equals compares it first as a cheap rejection, which stays
	 * correct because equal pairs always have equal hashes.
	 */
	private final int _hashCode;

	/**
	 * コンストラクタ
	 * @param tag タグ
	 */
	public AdaptRetailingTagData(@NonNull SGTIN96Tag tag) {
		// The numeric serial becomes its decimal string, so 42 is kept as "42" and equals a pair
		// read back from the database with serial "42".
		this(tag.jan, Long.toString(tag.serial));
	}

	/**
	 * コンストラクタ
	 * @param jan JAN番号
	 * @param serial 固有通し番号
	 */
	public AdaptRetailingTagData(@NonNull String jan, @NonNull String serial) {
		this.jan = jan;
		this.serial = serial;
		_hashCode = jan.hashCode() * 298349 + serial.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// null check
		if(obj == null)
			return false;
		// reference check
		if(obj == this)
			return true;
		// fast check
		if(!(obj instanceof AdaptRetailingTagData))
			return false;
		final AdaptRetailingTagData x = (AdaptRetailingTagData)obj;
		if(_hashCode != x._hashCode)
			return false;
		// slow check
		if(!jan.equals(x.jan))
			return false;
		return serial.equals(x.serial);
	}

	@Override
	public int hashCode() {
		return _hashCode;
	}

	@Override
	public int compareTo(@NonNull AdaptRetailingTagData o) {
		// Orders by JAN, then by serial, both as strings, so serial "10" sorts before "9"; a
		// result of 0 occurs exactly when equals is true.
		int result = jan.compareTo(o.jan);
		if( result != 0 )
			return result;
		result = serial.compareTo(o.serial);
		if( result != 0 )
			return result;
		return 0;
	}
}
