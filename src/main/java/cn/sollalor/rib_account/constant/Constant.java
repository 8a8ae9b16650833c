/*
 * Shared constants: the server address, the local web root, the preference key for the version,
 * and page paths.
 */
package cn.sollalor.rib_account.constant;

public interface Constant {
    String BASE_URL = "http://account-web.example";
    String BASE_DIR = "/data/data/cn.sollalor.rib_account/files/dist/build/h5/";
    String VERSION = "version";
    String HOST = "http://localhost:8080";
    String INDEX_HTML = "/index.html";
}
