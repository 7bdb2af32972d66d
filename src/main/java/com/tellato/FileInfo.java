/*
 * Wraps a native library, loaded when the class initializes, to check, apply and read the version
 * of a firmware update file at a given path. The check and update methods pass the native status
 * code straight back to the caller. getPackageVersion depends on the native call having filled
 * mFirmwareVersion, and returns it only when that call reports 0.
 */
package com.tellato;

import android.util.Log;

public class FileInfo {

	// 定义结果值
	public static final int CHK_FWINIT = -1; // 未初始化
	public static final int CHKFW_FILE_INVALID = 1; // 固件文件非法，不支持
	public static final int CHKFW_OLDER_THAN_CURRENT = 2; // 请求升级的版本低于当前运行的版本
	public static final int CHKFW_NOT_MATCHTYPE = 3; // 升级固件类型和当前系统运行类型不匹配
	public static final int CHKFW_SAME_WITH_CURRENT = 4; // 请求升级的版本和当前运行的版本相同
	public static final int CHKFW_SUCCESS = 0; // 可以升级
	public static final int CHKFW_INC_FS_NOT_MATCH = 7; // 增量升级，升级的文件类型和当前系统类型不匹配
	public static final int CHKFW_INC_BASE_VER_NOT_MATCH = 5; // 增量升级
																// 基础版本不匹配
	public static final int CHKFW_INC_VERSION_NOT_NEWER = 6; // 增量升级
																// 版本号不比当前新
	public static final int CHKFW_OTHERS_ERR = 8; // 其他错误
	public static final int CHKFW_SUCCESS_PATCH = 9; // 可以补丁升级

	static {
		// If the library cannot be loaded, class initialization throws UnsatisfiedLinkError and no
		// instance can be created.
		System.loadLibrary("sysup_jni");
	}

	public FileInfo() {

	}

	// 由本地方法 get_update_file_version_n 写入
	String mFirmwareVersion;

	public String getPackageVersion(String Filepath) {
		String number = null;
		int ret = get_update_file_version_n(Filepath);
		// On any nonzero status the method returns null, but the log below still prints whatever
		// value the field held before.
		if (ret == 0) {
			number = mFirmwareVersion;
		} else {
			Log.i("getPackageVersion", "get_update_file_version_n res is "
					+ ret);
		}
		Log.i("getPackageVersion", "Now get Firmware version is ["
				+ mFirmwareVersion + "]");
		return number;
	}

	public int checkFireware(String Filepath) {
		return sdmc_check_fireware_n(Filepath);
	}

	public int updateSystemInfo(String Filepath) {
		return sdmc_update_fireware_n(Filepath);
	}

	/**
	 * 
	 * @param Filepath
	 * @return return 1 : 校验文件失败 2 : 当前固件版本较低，是否确认升级 3 : 升级文件类型和当前系统不匹配，是否继续升级 4 :
	 *         当前固件和升级文件版本相同，是否确认升级 0 : 成功
	 */
	public native int sdmc_check_fireware_n(String Filepath);

	public native int sdmc_update_fireware_n(String Filepath);

	public native int get_update_file_version_n(String Filepath);

}
