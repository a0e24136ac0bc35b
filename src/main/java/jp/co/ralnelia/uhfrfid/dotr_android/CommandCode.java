/*
 * Gives each reader command a fixed numeric code, read back with getCode. Several codes are above
 * 0xFF, so they cannot be carried in a single byte.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

/**
 * コマンドコード（定数）
 *
 */
enum CommandCode
{
	Connect(0x65),

	Disconnect(0x66),

	InventoryTag(0x67),

	ReadTag(0x68),

	WriteTag(0x69),

	SetTagAccessMask(0x6A),

	UploadMemoryTag(0x6B),

	ClearMemoryTag(0x6C),

	LockTagMemory(0x6D),

	Stop(0x6E),

	setBuzzerVolume(0xC9),

	setPowerOffDelay(0xCA),

	setRadioPower(0xCB),

	setRadioChannel(0xCC),

	setDefaultParameter(0xCD),

	setInventoryReportMode(0xCE),

	setSystemTime(0xCF),

	setTxCycle(0xD0),

	setInventParam(0xd4),

	setRadioChannel950(0xd5),

	GetFirmwareVersion(0x12D),

	GetBuzzerVolume(0x12E),

	GetPowerOffDelay(0x12F),

	GetRadioPower(0x130),

	GetMaxRadioPower(0x131),

	GetRadioChannel(0x132),

	GetBatteryLevel(0x133),

	GetTxCycle(0x134),

	GetInventParam(0x138),

	GetRadioChannel950(0x139),

	GetMacAddress(0x13A),

	ScanCode(0x190),

	StopScan(0x191),

	ChangeName(0x321),

    ;	// コンストラクタはこの下に書く。

	/**
	 * Each constant's code is fixed at declaration; unlike DotrModel, this enum has no lookup from
	 * a code back to a constant.
	 */
	private final int code;

//  コンストラクタ
	private CommandCode(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return this.code;
	}
}
