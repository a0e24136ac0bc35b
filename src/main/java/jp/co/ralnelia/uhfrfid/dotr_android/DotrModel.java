package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * リーダーモデル
 *
 */
enum DotrModel 
{
    /// <summary>
    /// DOTR-900
    /// </summary>
	DOTR900(0x00),

    /// <summary>
    /// DOTR-910
    /// </summary>
	DOTR910(0x01),

	/// <summary>
	/// DOTR-920
	/// </summary>
	DOTR920(0x02),

	/**
	 * DOTR2100 and DOTR2200 are not among the models that ConnectThread tries an insecure RFCOMM
	 * socket for.
	 */
	DOTR2100(0x03),

	DOTR2200(0x04),

    /// <summary>
    /// 未定義
    /// </summary>
	Unknown(-1),

    ;

    private final int code;

    /**
     * コンストラクタ
     * @param code
     */
    private DotrModel(int code)
    {
        this.code = code;
    }

    /**
     * コードからオブジェクトを取得するファクトリメソッド
     * @param code
     * @return 該当するコードが定義されている場合、対象のenum要素。存在しない場合、Unknown要素。
     */
    public static DotrModel fromCode(int code)
    {
        // Linear search over every constant. A code with no match, such as 5 or -2, yields
        // Unknown.
        for (DotrModel response : DotrModel.values())
        {
            if (code == response.getCode())
                return response;
        }
        return Unknown;
    }

    /**
     * コードを取得する
     * @return コード
     */
    public int getCode()
    {
        return this.code;
    }
}
