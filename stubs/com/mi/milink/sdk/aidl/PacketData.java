// Stand-in for the MiLink SDK's packet, which cannot be had here: the fields that the
// project and the channel stand-in use.
package com.mi.milink.sdk.aidl;

public class PacketData {
	private String command;
	private byte[] data;
	private int busiCode;
	private int mnsCode;

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public int getBusiCode() {
		return busiCode;
	}

	public void setBusiCode(int busiCode) {
		this.busiCode = busiCode;
	}

	public int getMnsCode() {
		return mnsCode;
	}
}
