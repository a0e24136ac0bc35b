package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * 中身のない予約クラス
 */
class Reserved
{
}
