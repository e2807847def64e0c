package biz.welvavex.importer.es;

import co.elastic.clients.elasticsearch.ElasticsearchClient;

/**
 * Builds the Elasticsearch client used by the importer.
 */
public class ElasticClient {

    /**
     * @param url Elastic Index Url. May contain a custom path or port
     * @param user User used for the client. May be null.
     * @param pass Password for provided user. May be null.
     * @return a client for that url
     */
    public static ElasticsearchClient getEsClient(String url, String user, String pass) {
        return ElasticsearchClient.of(b -> {
            b.host(url);
            // Basic auth is set only when both user and password are non-null.
            if (user != null && pass != null) {
                b.usernameAndPassword(user, pass);
            }
            return b;
        });
    }
}
