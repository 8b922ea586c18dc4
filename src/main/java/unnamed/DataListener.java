/*
 * Callbacks for a request's reply, its failure, and a status-code check.
 */
package unnamed;

/**
 * 数据接受接口
 */
public interface DataListener {
    void onReply(HttpRequest req, HttpRequest resp);

    void onError(HttpRequest req, HttpRequest resp);

    boolean onCheck(HttpRequest req, HttpRequest resp, int total);
}
