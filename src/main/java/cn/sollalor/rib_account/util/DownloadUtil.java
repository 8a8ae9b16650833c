/*
 * Downloads a URL to a file through the shared OkHttp client, and unpacks a tar archive into a
 * folder. Both methods report success as a boolean and print the failure. Both copy through
 * writeFile, which creates the parent folders first.
 */
package cn.sollalor.rib_account.util;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Request;
import okhttp3.Response;

public class DownloadUtil {
    /**
     * 下载文件
     * @param url 地址
     * @param fileName 保存的文件
     * @return 是否下载成功
     */
    public static boolean downloadFile(String url, String fileName) {
        Request request = new Request.Builder().url(url).build();
        // execute() blocks, so callers must stay off the Android main thread. try-with-resources
        // closes the response on every path.
        try (Response response = OkHttpClientUtil.CLIENT.newCall(request).execute()) {
            // A non-2xx status such as 404 returns false before any file is created.
            if (!response.isSuccessful()) {
                System.out.println("download failed: " + response.code() + " " + url);
                return false;
            }
            // An IOException part-way through the copy returns false and leaves behind whatever
            // was written.
            writeFile(response.body().byteStream(), new File(fileName));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 解压 tar 文件，保留其中的目录
     * @param tarFile tar 文件
     * @param destDir 解压目录
     * @return 是否解压成功
     */
    public static boolean unzipTarFile(String tarFile, String destDir) {
        try (TarArchiveInputStream in = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(tarFile)))) {
            TarArchiveEntry entry;
            // Entries are handled in archive order. Archives holding only file entries still
            // unpack, because writeFile creates the parents.
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Reading from the tar stream ends at the current entry's end. writeFile
                    // closes only its output, so the archive stream stays open for the next entry.
                    writeFile(in, file);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void writeFile(InputStream in, File file) throws IOException {
        // mkdirs' result is ignored; if a folder can't be made, FileOutputStream throws instead.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
