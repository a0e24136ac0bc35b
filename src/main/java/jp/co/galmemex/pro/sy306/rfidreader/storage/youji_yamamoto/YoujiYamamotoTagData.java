/*
 * Immutable record of one parsed tag whose identity is its EPC alone: equals and hashCode both use
 * only epc, so two objects with the same EPC are duplicates even if their derived fields differ.
 */
package jp.co.galmemex.pro.sy306.rfidreader.storage.youji_yamamoto;

import androidx.annotation.NonNull;

import jp.co.galmemex.pro.sy306.rfidreader.tag.YoujiYamamotoTag;

/**
 * EPCで同一性を判定するタグ定義
 */
public final class YoujiYamamotoTagData {
	@NonNull public final String epc;
	@NonNull public final String code;
	@NonNull public final String serial;

	/**
	 * コンストラクタ
	 * @param tag タグ
	 */
	public YoujiYamamotoTagData(@NonNull YoujiYamamotoTag tag) {
		epc = tag.epc;
		code = tag.brandCode + tag.itemCode + tag.materialCode + tag.colorCode + tag.sizeCode;
		// Serial is kept as its decimal string, e.g. 1234 becomes "1234".
		serial = Long.toString(tag.serial);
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
		if(!(obj instanceof YoujiYamamotoTagData))
			return false;
		final YoujiYamamotoTagData x = (YoujiYamamotoTagData)obj;
		return epc.equals(x.epc);
	}

	@Override
	public int hashCode() {
		return epc.hashCode();
	}
}
