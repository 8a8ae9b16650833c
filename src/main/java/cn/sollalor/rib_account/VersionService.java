/*
 * Checks the server's published version number and compares it with the version stored in
 * SharedPreferences. When the local index.html is missing or the stored version is older, it
 * downloads a tar archive into the given directory and unpacks it there. The new version is
 * recorded only if both steps succeed.
 */
package cn.sollalor.rib_account;

import android.content.SharedPreferences;

import cn.sollalor.rib_account.constant.Constant;
import cn.sollalor.rib_account.util.DownloadUtil;
import cn.sollalor.rib_account.util.OkHttpClientUtil;

import com.alibaba.fastjson2.JSONObject;

import java.io.File;

public class VersionService {
    /**
     * 获取文件版本号，并获取最新文件，如果本地文件不存在，则拉取最新文件
     * @param path 文件路径
     * @param sp sp 本地
     * @return 是否拉取最新文件
     */
    public boolean initFile(String path, SharedPreferences sp) {
        String url =  Constant.BASE_URL + "/download/version.json";
        JSONObject res = OkHttpClientUtil.getRequest(url);
        SharedPreferences.Editor edit = sp.edit();
        // A missing "data" field yields 0, so a stored 0 with index.html present means no
        // download.
        int latestVersion = res.getIntValue("data", 0);
        // 初始化文件，或判断之前应用的版本
        File file = new File(Constant.BASE_DIR + "index.html");
        // Example: stored 3, remote 4 pulls; stored 4, remote 4 with the file present returns
        // false.
        if (!file.exists() || sp.getInt(Constant.VERSION, 0) < latestVersion) {
            boolean pulled = init(path);
            if (pulled) {
                // Saving only after a successful pull means a failed download or unpack is retried
                // on the next call.
                edit.putInt(Constant.VERSION, latestVersion);
                edit.apply();
            }
            return pulled;
        }
        return false;
    }
    private boolean init(String path) {
        String url = Constant.BASE_URL + "/download/dist.tar";
        // 总文件
        String fileName = path + "/dist.tar";
        // 下载文件
        if (!DownloadUtil.downloadFile(url, fileName)) {
            return false;
        }
        System.out.println(fileName);
        // 解压文件
        return DownloadUtil.unzipTarFile(fileName, path);
    }
}
