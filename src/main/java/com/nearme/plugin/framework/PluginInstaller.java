/*
 * Installs a named plugin APK into its versioned install path from one of two sources: a bundled
 * asset whose version code comes from its file name, or a downloaded update file whose version
 * code comes from the version store. installPlugin compares both codes against the recorded
 * installed code and hands the winner to copyAssetPlugin or installFromUpdate. Both of those
 * finish in moveToInstallPath, which places the file, records the version, refreshes the path
 * cache, extracts native libraries and empties the optimized-dex directory. Integer.MIN_VALUE
 * marks a missing version throughout, and the class-level synchronization serializes installs.
 */
package com.nearme.plugin.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 插件安装功能。
 */
@SuppressLint("NewApi")
public final class PluginInstaller {
    
	/**
	 * 未安装
	 */
	public static int RESULT_NONE = 0;
	/**
	 * 已是最新版本，无需安装
	 */
	public static int RESULT_UP_TO_DATE = 1;
	/**
	 * 已安装新版本
	 */
	public static int RESULT_INSTALLED = 2;

	/**
	 * <pre>
	 * 安装插件。
	 * 按版本号安装：
	 * 1. asset目录下与插件名匹配的文件，版本号取自文件名
	 * 2. OTA更新文件，版本号取自sp中记录的更新版本
	 * 两者取大者，若比当前已安装版本新则安装，否则跳过。
	 * 安装成功后删除之前安装的文件。
	 * </pre>
	 * 
	 * @param context
	 * @param pluginName 插件名称
	 * @param assetFileName
	 *            asset目录下文件名；为空或文件不存在时按插件名匹配
	 * @return RESULT_NONE、RESULT_UP_TO_DATE 或 RESULT_INSTALLED
	 */
	public synchronized static int installPlugin(Context context, String pluginName, String assetFileName) {
		// The start time is used only for the elapsed-time log just before returning.
		long startTime = System.currentTimeMillis();
		String assetFile = null;
		String assetVersion = null;
		int assetCode;
		// The code treats Integer.MIN_VALUE here as no recorded install: it then throws when no
		// asset is found, and it skips deleting a previous file.
		int spInstalledCode = PluginFrameworkVersionSpUtils.getInstance(context)
				.getCurInstalledVersion(pluginName);
		int spUpdateCode;
		int result = RESULT_NONE;
		// group(0) is used as the asset file name and group(2) as its version digits.
		Pattern pat = PathUtils.createPluginPattern(pluginName);
		String[] assetFileNames = null;

		// The supplied name is used only if opening it succeeds; opening and closing the stream at
		// once acts as an existence check, and failure falls back to listing the asset directory.
		if (!TextUtils.isEmpty(assetFileName)) {
			try {// 确认assetFileName是存在的
				context.getAssets().open(getAssetPath(assetFileName)).close();
				assetFileNames = new String[] { assetFileName };
			} catch (IOException e) {
			}
		}
		if (assetFileNames == null) {
			try {
				// If listing also fails, assetFileNames stays null, no asset is found and
				// assetVersion stays null.
				assetFileNames = context.getAssets().list(decryptString(0, 6, -20350));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (assetFileNames != null) {
			// The first listed name that matches the whole pattern wins; later matches are
			// ignored.
			for (String fName : assetFileNames) {
				Matcher matcher = pat.matcher(fName);
				if (matcher.matches()) {
					assetFile = matcher.group(0);
					assetVersion = matcher.group(2);
					break;
				}
			}
		}
		if (assetVersion != null) {
			assetCode = Integer.parseInt(assetVersion);
		} else {
			// With no asset version and no recorded install there is no baseline, so the call
			// fails here even if an update file exists, because spUpdateCode is read only
			// afterwards.
			if (spInstalledCode == Integer.MIN_VALUE) {
				throw new RuntimeException(decryptString(114, 171, -20258));
			}
			// MIN_VALUE makes the asset lose every comparison below.
			assetCode = Integer.MIN_VALUE;
		}
		spUpdateCode = PluginFrameworkVersionSpUtils.getInstance(context)
				.getUpdateVersion(pluginName);

		// 更新文件可能已不存在，需要对存在性做校验
		String updatePath = PathUtils.getPluginUpdatePath(context, pluginName, spUpdateCode);
		// Only a non-empty path that is missing on disk resets the update code; an empty path
		// leaves the stored code in place.
		if (!TextUtils.isEmpty(updatePath) && !new File(updatePath).exists()) {
			spUpdateCode = Integer.MIN_VALUE;
		}	

		// Example: installed 5, update 5, asset 4 gives up to date; installed 5, asset 7 with no
		// update file gives the install branch.
		if (spUpdateCode <= spInstalledCode && assetCode <= spInstalledCode) {
			result = RESULT_UP_TO_DATE;
			LogUtils.log(
					decryptString(6, 18, -24350),
					decryptString(18, 63, -28739) + spInstalledCode); // 插件已经是最新的
		} else {
			// 版本比较与指定名字无关，以版本号为主
			boolean copyFromNewerDir = false;
			// Ties go to the asset: asset 7 and update 7 take the asset branch. The update is used
			// only when its code is strictly higher.
			if( assetCode < spUpdateCode ){
				LogUtils.log(decryptString(171, 183, -21893),
					decryptString(183, 222, -18245) + spInstalledCode + decryptString(222, 239, -17268) + spUpdateCode); // 需要升级，用OTA下载的文件
				copyFromNewerDir = installFromUpdate(context, pluginName, spInstalledCode, spUpdateCode);
			}else{
				LogUtils.log(decryptString(239, 251, -18134),
						decryptString(251, 290, -17554) + spInstalledCode + decryptString(290, 307, -16668) + assetCode); // 需要升级，用asset中的文件

				// An empty file name here ends the call with an exception instead of an install.
				if (TextUtils.isEmpty(assetFile)) {
					throw new RuntimeException(decryptString(307, 364, -17362));
				}			
				copyFromNewerDir = copyAssetPlugin(context, assetFile, pluginName, spInstalledCode, assetCode);
			}
			
			// Both installs also return true when the candidate's own version code is not newer
			// than the installed file's. Nothing is moved then, the recorded version is unchanged
			// and the installed file stays.
			if (copyFromNewerDir && spInstalledCode == PluginFrameworkVersionSpUtils.getInstance(context)
					.getCurInstalledVersion(pluginName)) {
				// An unchanged recorded version after a true return means the install step skipped
				// the move, so nothing new was placed.
				result = RESULT_UP_TO_DATE;
			} else if (copyFromNewerDir) {
				// Reached only when the install step returned true and the recorded version
				// changed.
				result = RESULT_INSTALLED;
				// With no previous install there is no old file to remove. The IOException comes
				// from the path helper; the return value of delete is not checked.
				if(Integer.MIN_VALUE != spInstalledCode){
					// 删除之前的文件
                    try {
                            File file = new File(PathUtils.getPluginInstallPath(context,
                                    pluginName, spInstalledCode));
                            file.delete();
                    } catch (IOException e) {
                            e.printStackTrace();
                    }
				}
			}
		}
		// The log reports the result code and the elapsed milliseconds.
		long endTime = System.currentTimeMillis();
		LogUtils.log(decryptString(63, 75, -24540), decryptString(75, 98, -29185) + result
				+ decryptString(98, 114, -21486) + (endTime - startTime));
		return result;
	}

	/**
	 * Copies the asset to a temporary path named after the new version, then moves it into place
	 * only if nothing was installed before or the temporary APK's own version code is newer. It
	 * also returns true when the copy is discarded as not newer.
	 */
	private static synchronized boolean copyAssetPlugin(Context context,
			String assetFile, String pluginName, int prevVersion, int newVersion) {
		InputStream instream = null;
		boolean result = false;
		try {
			instream = context.getAssets().open(getAssetPath(assetFile));
			String finalPath = PathUtils.getPluginTempPath(context, pluginName, newVersion);
			// Clears any leftover temporary file before copying, so the copy never merges with old
			// bytes.
			FileUtil.safelyDeleteFile(finalPath);
			result = FileUtil.copyFile(instream, finalPath);
			if (result) {
				String sourceFile = PathUtils.getPluginInstallPath(context, pluginName, prevVersion);
				// The MIN_VALUE check short-circuits, so the APK parser is not run on an install
				// path that was never written.
				if (Integer.MIN_VALUE == prevVersion
						|| !isNotNewerVersion(context, sourceFile, finalPath)) {
					result = moveToInstallPath(
							context,
							PathUtils.getPluginInstallPath(context, pluginName, newVersion),
							finalPath, pluginName, newVersion);
				} else {
					// 源文件版本不低于新版本，不执行安装操作
					FileUtil.safelyDeleteFile(finalPath);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Any IOException from the asset or path helpers turns the whole result into false.
			result = false;
		} finally {
			// The asset stream is closed on every path, including failures.
			if (instream != null) {
				try {
					instream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * 比较当前版本与OTA更新文件版本号，有更新，安装
	 */
	private static boolean installFromUpdate(Context context,
			String pluginName, int spInstalledCode, int spUpdateCode){
		// Returns false when the update file is missing or a path lookup fails, and true both
		// after a real move and when the update APK is not newer than the installed one.
		boolean result = false;
		// 需要升级，用OTA下载的文件
		String updateFile = PathUtils.getPluginUpdatePath(context, pluginName, spUpdateCode);
		if(new File(updateFile).exists()){

			try{
				String installPath = PathUtils.getPluginInstallPath(context, pluginName, spInstalledCode);
				// isNotNewerVersion returns false when either version code reads as -1, so an
				// unreadable installed file does not block the update.
				if (!isNotNewerVersion(context, installPath, updateFile)) {
					String finalPath = PathUtils.getPluginInstallPath(context, pluginName, spUpdateCode);
					// The update file itself is moved, so after a successful rename it no longer
					// exists at its update path.
					result = moveToInstallPath(context, finalPath, updateFile, pluginName, spUpdateCode);
				} else {
					// 源文件版本不低于新版本，不执行安装操作
					result = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		return result;
	}

	/**
	 * 移动插件到指定路径，成功后记录版本并抽取so
	 * @param context
	 * @param destFile 目标路径
	 * @param srcFile 源文件路径
	 * @param pluginName 插件名称
	 * @param versionCode 安装的版本号
	 * @return 是否成功
	 */
	private static synchronized boolean moveToInstallPath(Context context, String destFile, String srcFile,
			String pluginName, int versionCode){
		// The destination is deleted first, so renameTo does not fail just because a file is
		// already there.
		boolean result = false;
		try {
			File destRefFile = new File(destFile);
			FileUtil.safelyDeleteFile(destRefFile);
			File srcRefFile = new File(srcFile);
			if (srcRefFile.exists()) {
				// 1. 先尝试重命名到安装目录
				result = srcRefFile.renameTo(destRefFile);
				// When the rename fails, for example across file systems, the bytes are streamed
				// instead, and the source is deleted only after a successful copy.
				if (!result) {
					// 2. 若上面失败，再尝试用流的拷贝
					result = FileUtil.copyFile(srcFile, destFile);
					if (result) {
						srcRefFile.delete();
					}
				}					
			}			
			// 安装完成后进行SP值的记录
			if (result) {
				// 复制成功之后，更新path缓存
				PathUtils.updateVersionCache(pluginName, versionCode);
				// 复制成功后，记录已安装版本
				PluginFrameworkVersionSpUtils.getInstance(context).saveCurInstalledVersion(pluginName, versionCode);
				// 复制成功后，更新版本记录同步为已安装版本
				PluginFrameworkVersionSpUtils.getInstance(context).saveUpdateVersion(pluginName, versionCode);
				// The cache and both version records are already written when extraction starts,
				// and the extraction result becomes the method's return value.
				try{
					// 复制成功后，抽取so到lib目录
					result = extractNativeLibs(destFile, PathUtils.getLibPath(context));
					// 复制成功后，清空odex目录
					String optDexPath = PathUtils.getOptimizedDexPath(context);
					// After each successful placement, every file in the optimized-dex directory
					// is deleted.
					File optDexDir = new File(optDexPath);
					if( optDexDir.exists()){
						File[] files = optDexDir.listFiles();
						for(File file : files){
							FileUtil.safelyDeleteFile(file);
						}
					}
				}catch(NullPointerException e){
					e.printStackTrace();
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}


	
	/**
	 * 若目标版本比当前版本高，或任一版本号无法读取，返回false
	 * 
	 * @param context 上下文
	 * @param currentPluginPath 当前插件路径
	 * @param newPluginPath 即将用于升级的插件文件路径
	 */
	private static boolean isNotNewerVersion(Context context,
			String currentPluginPath, String newPluginPath) {
		// A code of -1 is treated as unreadable.
		int oldCode = ApkFileParser.getVersionCode(context,
				currentPluginPath);
		int newCode = ApkFileParser.getVersionCode(context, newPluginPath);
		// Example: old 10 and new 10 give true (skip); old 10 and new 11 give false (install); old
		// -1 and any new code give false.
		return (-1 != oldCode && -1 != newCode && newCode <= oldCode);
	}

	/**
	 * Makes two passes over the APK. The first pass picks one ABI directory name from the entry
	 * paths; the second copies every file under that directory, flattened, into outputLibDir. It
	 * returns true with nothing copied when no ABI directory is found.
	 */
	private static boolean extractNativeLibs(String apkFullPath, String outputLibDir) {
		long timeS = System.currentTimeMillis();
		// Entry names are appended directly, so the directory needs a trailing separator.
		if (!outputLibDir.endsWith(File.separator)) {
			outputLibDir += File.separator;
		}
		boolean result = false;
		String libDir = null;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(apkFullPath);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry ze = entries.nextElement();
				String filePath = ze.getName();
				// Directory entries carry no data and are skipped in both passes.
				if (filePath.endsWith(File.separator)) {
					continue;
				}
				// The walk checks each path component from the file name up to the filesystem
				// root, comparing names only.
				File file = new File(outputLibDir + filePath);
				File parentFile = file;
				while (parentFile != null) {
					// The primary ABI wins even if an earlier entry already chose CPU_ABI2,
					// because this branch does not check libDir.
					if (parentFile.getName().equals(Build.CPU_ABI)) {
						libDir = Build.CPU_ABI;
						break;
					} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1 && parentFile.getName().equals(Build.CPU_ABI2) && libDir == null/* prefer Build.CPU_ABI*/) {
						libDir = Build.CPU_ABI2;
						continue;
					} else if (Build.CPU_ABI.equals(decryptString(370, 373, -29567)) && libDir == null) {
						if ((parentFile.getName().equals(decryptString(373, 380, -18362)) || parentFile.getName().equals(decryptString(380, 391, -22182)))) {
							libDir = parentFile.getName();
							continue;
						}
					}
					parentFile = parentFile.getParentFile();
				}
			}

			// Reaching here means the scan finished. libDir can still be null, and in that case no
			// extraction happens.
			result = true;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The archive is reopened because the first pass closed it in its finally block.
		if (result && libDir != null) {
			zipFile = null;
			InputStream is = null;
			try {
				zipFile = new ZipFile(apkFullPath);
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				while (entries.hasMoreElements()) {
					ZipEntry ze = entries.nextElement();
					String filePath = ze.getName();
					if (filePath.endsWith(File.separator)) {
						continue;
					}
					File file = new File(outputLibDir + filePath);
					
					boolean hasSubDir = false;
					File parentFile = file;
					while (parentFile != null) {
						// An entry counts if any ancestor component equals the chosen name.
						if (parentFile.getName().equals(libDir)) {
							hasSubDir = true;
							break;
						}
						parentFile = parentFile.getParentFile();
					}
					if (!hasSubDir) {
						// 只处理所选ABI目录下的文件
						continue;
					}
					// Only the last path component is kept, so an entry like lib/x/libfoo.so lands
					// at outputLibDir/libfoo.so, and files with the same name overwrite each
					// other.
					filePath = filePath
							.substring(filePath.lastIndexOf(File.separator) + 1);
					file = new File(outputLibDir + filePath);
					// This creates outputLibDir itself, since every flattened file sits directly
					// inside it.
					file.getParentFile().mkdirs();
					FileOutputStream fos = null;
					is = null;
					boolean fileCopied = false;
					try {
						is = zipFile.getInputStream(ze);
						fos = new FileOutputStream(file);
						// Each entry is copied in 4 KB chunks until read reports no more bytes.
						byte buffer[] = new byte[1024 * 4];
						int count = 0;
						while ((count = is.read(buffer)) > 0) {
							fos.write(buffer, 0, count);
						}
						fileCopied = true;
					} catch (IOException e) {
						e.printStackTrace();
						fileCopied = false;
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// The first failed entry stops extraction; files already written stay on disk.
					if (!fileCopied) {
						// 抽取失败，结果置为失败并停止
						result = false;
						break;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			} finally {
				if (zipFile != null) {
					try {
						zipFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		long timeE = System.currentTimeMillis();
		// Logs the total extraction time in milliseconds.
		LogUtils.log(decryptString(391, 403, -22792), decryptString(403, 443, -21224) + (timeE - timeS));
		return result;
	}

	// asset中插件文件的相对路径
	private static String getAssetPath(String fileName){
		// The asset path is a fixed directory name from decryptString, then the platform
		// separator, then the file name.
		return decryptString(364, 370, -24364) + File.separator + fileName;
	}
    
    /**************************************************************************
     * String Encrypt Constants
     **************************************************************************/

    private static short[] encryptedStrings = {-20244, -20249, -20253, -20240, -20241, -20249, -24398, -24434, -24425, -24443, -24437,
            -24436, -24402, -24435, -24445, -24442, -24441, -24432, -28716, -28717, -28722, -28727, -28708, -28719,
            -28719, -28691, -28719, -28728, -28710, -28716, -28717, -28771, -28708, -28719, -28721, -28712, -28708,
            -28711, -28732, -28771, -28716, -28717, -28722, -28727, -28708, -28719, -28719, -28712, -28711, -28771,
            -28706, -28728, -28721, -28693, -28712, -28721, -28722, -28716, -28718, -28717, -28771, -28800, -28771,
            -24460, -24504, -24495, -24509, -24499, -24502, -24472, -24501, -24507, -24512, -24511, -24490, -29290,
            -29295, -29300, -29301, -29282, -29293, -29293, -29265, -29293, -29302, -29288, -29290, -29295, -29217,
            -29300, -29301, -29282, -29301, -29302, -29300, -29217, -29246, -29217, -21454, -21402, -21381, -21377,
            -21385, -21454, -21391, -21379, -21407, -21402, -21454, -21381, -21407, -21454, -21457, -21454, 15145,
            -10210, -10437, -20226, -20289, -20306, -20299, -20226, -20289, -20307, -20307, -20293, -20310, -20307,
            -20239, -20304, -20293, -20289, -20308, -20301, -20293, -14800, -4213, -299, -10511, -6920, -9283, -14160,
            -10784, -12368, -424, -20303, -20306, -20306, -20303, -20351, -20295, -20289, -20301, -20293, -20351,
            -20307, -20293, -20308, -20312, -20297, -20291, -20293, -20351, -20314, -20314, -20314, -20240, -20307,
            -20303, -7205, -32548, -21973, -21993, -22002, -21988, -21998, -21995, -21961, -21996, -21990, -21985,
            -21986, -22007, -18222, -18219, -18232, -18225, -18214, -18217, -18217, -18197, -18217, -18226, -18212,
            -18222, -18219, -18277, -18211, -18231, -18220, -18218, -18277, -18226, -18229, -18209, -18214, -18225,
            -18210, -18277, -18216, -18226, -18231, -18195, -18210, -18231, -18232, -18222, -18220, -18219, -18277,
            -18298, -18277, -17236, -17159, -17156, -17176, -17171, -17160, -17175, -17190, -17175, -17154, -17153,
            -17179, -17181, -17182, -17236, -17231, -17236, -18054, -18106, -18081, -18099, -18109, -18108, -18074,
            -18107, -18101, -18098, -18097, -18088, -17657, -17664, -17635, -17638, -17649, -17662, -17662, -17602,
            -17662, -17637, -17655, -17657, -17664, -17586, -17656, -17636, -17663, -17661, -17586, -17649, -17635,
            -17635, -17653, -17636, -17638, -17586, -17651, -17637, -17636, -17608, -17653, -17636, -17635, -17657,
            -17663, -17664, -17586, -17581, -17586, -16700, -16763, -16745, -16745, -16767, -16746, -16752, -16718,
            -16767, -16746, -16745, -16755, -16757, -16758, -16700, -16679, -16700, 14297, -11026, -9269, -17394,
            -17329, -17314, -17339, -17394, -17329, -17315, -17315, -17333, -17318, -17315, -17407, -17344, -17333,
            -17329, -17316, -17341, -17333, -13632, -7301, -3547, -9727, -6136, -10419, -15296, -9968, -15552, -3416,
            -17343, -17314, -17314, -17343, -17295, -17335, -17329, -17341, -17333, -17295, -17315, -17333, -17316,
            -17320, -17337, -17331, -17333, -17295, -17322, -17322, -17322, -17408, -17315, -17343, -4309, -29652,
            -24390, -24399, -24395, -24410, -24391, -24399, -29447, -29511, -29513, -18393, -18380, -18389, -18397,
            -18393, -18396, -18385, -22213, -22232, -22217, -22209, -22213, -22216, -22221, -22153, -22228, -22163,
            -22213, -22872, -22892, -22899, -22881, -22895, -22890, -22860, -22889, -22887, -22884, -22883, -22902,
            -21176, -21132, -21139, -21121, -21135, -21130, -21164, -21129, -21127, -21124, -21123, -21142, -21192,
            -21123, -21152, -21140, -21142, -21127, -21125, -21140, -21164, -21135, -21126, -21141, -21192, -21140,
            -21135, -21131, -21123, -21192, -21125, -21129, -21141, -21140, -21192, -21135, -21141, -21192, -21214,
            -21192};

    /**
     * Builds end minus start characters, each being the short at encryptedStrings[start + index]
     * XORed with key, so end is exclusive: the range 0 to 6 yields a 6-character string.
     */
    private static String decryptString(int start, int end, int key) {
    	char[] chars = new char[end - start];
    	for (int index = 0; index < end - start; ++index) {
    		chars[index] = (char)(encryptedStrings[index + start] ^ key);
    	}
    	return new String(chars);
    }
	
}
