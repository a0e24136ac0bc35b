package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * リーダーステータス
 *
 */
enum ReaderState
{
    /// <summary>
    /// リーダー接続前
    /// </summary>
	NONE(0x00),

    /// <summary>
    /// Bluetooth接続中
    /// </summary>
	BT_CONNECTING(0x0A),

    /// <summary>
    /// Bluetooth接続完了
    /// </summary>
	BT_CONNECT(0x0B),

    /// <summary>
    /// DOTR-900接続要求中
    /// </summary>
	DOTR_CONNECTING(0x14),

    /// <summary>
    /// DOTR-900接続完了
    /// </summary>
	DOTR_CONNECT(0x15),

    /// <summary>
    /// Stop要求中
    /// </summary>
	STOPPING(0x1E),

    /// <summary>
    /// 待ち受け中
    /// </summary>
	READY(0x28),

    /// <summary>
    /// 棚卸要求中
    /// </summary>
	INVENTORY(0x32),

    /// <summary>
    /// タグ読み込み中
    /// </summary>
	READ(0x3C),

    /// <summary>
    /// タグ書き込み要求中
    /// </summary>
	WRITE(0x46),

    /// <summary>
    /// タグメモリアップロード要求中
    /// </summary>
	UPLOAD(0x50),

    /// <summary>
    /// DOTR-900Heart beat block wait
    /// </summary>
	HEARTBEAT_TIMEOUT(0x5A),

    /// <summary>
    /// Lock設定
    /// </summary>
	LOCK(0x64),

	SCAN_CODE(0x6E),

	BT_CHANGING(0x78),
    ;

    /**
     * The codes are multiples of 10 in listing order: NONE is 0, 0x0A is 10, 0x14 is 20, up to
     * 0x78 which is 120. No lookup from a code back to a constant exists here.
     */
    private final int code;

//  コンストラクタ
    private ReaderState(int code)
    {
        this.code = code;
    }

    /**
     * IDを取得する
     * @return ID
     */
    public int getCode()
    {
        return this.code;
    }
}
