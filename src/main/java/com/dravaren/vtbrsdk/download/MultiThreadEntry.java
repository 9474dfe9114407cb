/*
 * Extracts a single zip entry to a file under an output directory as a Runnable, so entries can be
 * written in parallel. Each instance counts down a shared CountDownLatch when done and reports the
 * bytes it wrote to an optional callback. The entry's input stream is opened in the constructor
 * and closed by run.
 */
package com.dravaren.vtbrsdk.download;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class MultiThreadEntry implements Runnable {
	// 缓冲区大小
	public static final int BUFFER_SIZE = 8192;
	private ZipUtils.UnzipCallBack unzipCallBack;
	// 用于保存文件的直接目录
	private String outputDirectory;
	private ZipEntry zipEntry;
	private CountDownLatch latch;
	/**
	 * Bytes written for this entry, reported once from run; stays 0 for a directory or when
	 * writing fails before any read.
	 */
	private long sumLength = 0;
	private BufferedInputStream bis;
	private ZipFile zipFile;


	public MultiThreadEntry(CountDownLatch latch, ZipFile zipFile, ZipEntry zipEntry,
							String outputDirectory, ZipUtils.UnzipCallBack unzipCallBack) throws IOException {
		this.unzipCallBack = unzipCallBack;
		this.zipEntry = zipEntry;
		this.outputDirectory = outputDirectory;
		this.latch = latch;
		bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
	}

	@Override
	public void run() {
		try {
			unzipFiles(zipEntry, outputDirectory);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			//利用CountDownLatch计数减一
			latch.countDown();
			try {
				if(unzipCallBack != null) {
					unzipCallBack.getUnzipSize(sumLength);
				}
				bis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 解压.zip文件中的一个条目
	 *
	 * @param zipEntry 压缩包条目
	 * @param outputDirectory 解压缩输出的路径
	 * @throws IOException
	 */
	public void unzipFiles(ZipEntry zipEntry, String outputDirectory) throws IOException {

		// 如果条目为目录,不做处理
		if (zipEntry.isDirectory()) {
		} else {
			String name = zipEntry.getName();
			byte[] fileData = new byte[BUFFER_SIZE];

			// The name goes through GBK and back with the same charset, so it reaches the path unchanged.
			name = new String(name.getBytes("GBK"), "GBK");
			// 拒绝指向输出目录之外的条目
			File outFile = new File(outputDirectory, name);
			// The trailing separator stops a sibling such as out2 from passing as inside out, and
			// entries like ../x are rejected.
			String outDirPath = new File(outputDirectory).getCanonicalPath() + File.separator;
			if (!outFile.getCanonicalPath().startsWith(outDirPath)) {
				throw new IOException("entry is outside of the target dir: " + name);
			}
			FileOutputStream fos = new FileOutputStream(outputDirectory + File.separator + name);
			BufferedOutputStream bos = new BufferedOutputStream(fos, BUFFER_SIZE);
			try {
				int bytesRead = 0;
				while ((bytesRead = bis.read(fileData, 0, BUFFER_SIZE)) != -1) {
					sumLength += bytesRead;
					bos.write(fileData, 0, bytesRead);
				}
				bos.flush();
			} finally {
				bos.close();
			}
			bis.close();
		}
	}
}
