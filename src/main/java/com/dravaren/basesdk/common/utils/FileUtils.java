/*
 * Static helpers for local files: listing a directory sorted by modification time, creating,
 * deleting, writing and reading files and bitmaps, and copying a raw resource into a private
 * directory. Most helpers catch I/O exceptions, print them and carry on, so a returned value does
 * not always mean the operation succeeded. getAssetsDataWithFilepath is an instance method because
 * it reads through this object's class loader.
 */
package com.dravaren.basesdk.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FileUtils {
    private static final String TAG ="FileUtils";
    /**
     * True only for MEDIA_MOUNTED; read-only or absent storage gives false.
     */
    public static boolean isSDCardAvailable() {
        //判断SD卡是否存在
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Newest first. Gives an empty list for a missing path or a plain file, but null when
     * listFiles fails on a directory; entries are not recursed into, so subdirectories sort
     * alongside files.
     */
    public static @Nullable
    List<File> sortByTimeDescend(String path) {
        List<File> listFiles=new LinkedList<>();
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            return listFiles;
        }
        File lists[] = dir.listFiles();
        if (lists == null) return null;
        Collections.addAll(listFiles, lists);
        Collections.sort(listFiles, (o1, o2) -> {
            // Uses the sign of the long difference instead of casting it to int, which could
            // overflow and reverse the order; equal times keep listFiles order because the sort is
            // stable.
            long diff = o1.lastModified() - o2.lastModified();
            if (diff > 0) {
                return -1;
            } else if (diff == 0) {
                return 0;
            } else {
                return 1;
            }
        });
        return listFiles;
    }

    /**
     * Oldest first; unlike the descending version it returns an empty list, not null, when
     * listFiles fails.
     */
    public static List<File> sortByTimeAscend(String path) {
        List<File> listFiles=new LinkedList<File>();
        File dir = new File(path);
        if (!dir.exists() || !dir.isDirectory()) {
            return listFiles;
        }
        File lists[] = dir.listFiles();
        if (lists == null) return listFiles;
        Collections.addAll(listFiles, lists);
        Collections.sort(listFiles, (o1, o2) -> {
            long diff = o1.lastModified() - o2.lastModified();
            if (diff > 0) {
                return 1;
            } else if (diff == 0) {
                return 0;
            } else {
                return -1;
            }
        });
        return listFiles;
    }

    public static File createFile(String fileName){
        File outputFile = new File(fileName);
        if(!outputFile.exists()){
            // Taking the absolute file first gives a parent even for a bare relative name such as
            // a.txt, whose own parent would be null.
            outputFile.getAbsoluteFile().getParentFile().mkdirs();
            try {
                outputFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return outputFile;
    }

    /**
     * Deletes depth first and stops at the first child that fails, returning false with the rest
     * left in place. A missing path, an unlistable directory or any exception gives true, and an
     * unlistable directory is itself not deleted.
     */
    public static boolean deleteDir(File dir) {
        try {
            if (!dir.exists())
                return true;
            if (dir.isDirectory()) {
                String[] children = dir.list();
                if (children == null) return true;
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteDir(new File(dir, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }
            return dir.delete();
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * True when something already exists at the path, even a regular file, or when mkdirs created
     * it.
     */
    public static boolean createDir(String dirPath) {
        boolean re = true;
        File dir = new File(dirPath);
        if (!dir.exists()) {
            re = dir.mkdirs();
        }
        return re;
    }

    /**
     * Overwrites any existing file. Returns null only for a null buffer; otherwise the path is
     * returned even if the write threw.
     */
    public static @Nullable
    String saveFile(byte[] imgBuff, String fileDir, String fileName) {
        if(imgBuff == null) return null;
        File file = new File(fileDir, fileName);

        FileOutputStream fos = null;
        try {
            if(!file.exists()){//判断文件是否存在
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            fos.write(imgBuff);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file.getPath();
    }

    /**
     * Writes a quality-100 JPEG whatever fileName says, and returns the absolute path even when an
     * IOException cut the write short.
     */
    public static @Nullable String saveFile(Bitmap bm, String fileDir, String fileName){
        if(bm == null) return null;
        File file = null;
        try{
            file = new File(fileDir, fileName);
            if(!file.exists()){
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }

        }catch (IOException ex){
            ex.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    public static @Nullable
    byte[] readFile(File file){
        if (!file.exists())
            return null;

        FileInputStream inputStream = null;
        FileChannel fileChannel = null;
        byte[] result = null;
        try {
            inputStream = new FileInputStream(file);
            fileChannel = inputStream.getChannel();
            // The buffer holds the whole file; once it is full read returns 0, and at end of file
            // -1, either of which ends the loop. Example: a 10-byte file is filled by the first
            // read and the second ends it.
            ByteBuffer byteBuffer = ByteBuffer.allocate((int) fileChannel.size());
            while (true) {
                if (!(fileChannel.read(byteBuffer) > 0)) break;
            }

            result = byteBuffer.array();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileChannel != null) {
                try {
                    fileChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Null when the file cannot be opened or its bytes are not a decodable image.
     */
    public static Bitmap readFile2Bitmap(String filePath){
        Bitmap bitmap = null;
        FileInputStream fis;
        try {
            fis = new FileInputStream(filePath);
            try {
                //use BitmapFactory to read the input stream
                bitmap = BitmapFactory.decodeStream(fis);
            } finally {
                fis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public String getAssetsDataWithFilepath(String filename){
        StringBuilder stringBuilder=new StringBuilder();
        BufferedReader bufferedReader=null;
        try {
            ClassLoader loader = this.getClass().getClassLoader();
            //读取assets目录下的文件
            InputStream in=loader.getResourceAsStream("assets/" + filename);
            InputStreamReader inputStreamReader= new InputStreamReader(in, StandardCharsets.UTF_8);
            bufferedReader=new BufferedReader(inputStreamReader);
            String line;
            while ((line=bufferedReader.readLine())!=null){
                // readLine drops line endings, so lines are joined directly: a file holding a, a
                // newline, then b gives ab.
                stringBuilder.append(line);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A read error gives the same empty text as a missing asset, not the lines read so far.
            stringBuilder.setLength(0);
        } finally {
            IOUtils.close(bufferedReader);
        }
        return stringBuilder.toString();
    }

    /**
     * Copies a raw resource into the app's private models directory and returns the copy's
     * absolute path; IOExceptions reach the caller.
     */
    private static String getPath(Context context, int resId, String name)
            throws IOException {
        InputStream rawresource = null;
        rawresource = context.getResources().openRawResource(resId);

        File file = context.getDir("models", Context.MODE_PRIVATE);
        File mfile = new File(file, name);

        // An existing copy is reused as is, so a changed resource under the same name is not
        // copied again.
        if (mfile.exists()) {
            rawresource.close();
            return mfile.getAbsolutePath();
        }

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(mfile);

            byte[] buffer = new byte[4096];
            int ret = 0;
            while ((ret = rawresource.read(buffer)) != -1) {
                os.write(buffer, 0, ret);
            }
        } finally {
            rawresource.close();
            if (os != null) {
                os.close();
            }
        }
        return mfile.getAbsolutePath();
    }
}
