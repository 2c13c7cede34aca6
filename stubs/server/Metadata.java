package server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;

/**
 * Part of the stand-in for the game's server: the site's metadata file, which the client downloads
 * from {@code /game_data/game_engine/metadata/metadata[.android].xml} (RemoteXmlResource): each ad
 * network's share of interstitials and rewarded videos, and the consent region (this machine's
 * players are in none).
 */
public class Metadata {

    static final String METADATA = """
            <metadata>
              <admob_interstitial_ads_allocation share_allocation="1"/>
              <admob_rewarded_videos_allocation share_allocation="1"/>
              <generic_server_side_key gdpr_region="false" ccpa_region="false"/>
            </metadata>
            """;

    static void register(GameServer server) {
        server.get("/game_data/game_engine/metadata/", Metadata::download);
    }

    private static void download(HttpExchange exchange) throws IOException {
        byte[] body = METADATA.getBytes(StandardCharsets.UTF_8);
        boolean known = exchange.getRequestURI().getPath().matches(".*/metadata(\\.android)?\\.xml");
        exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            if (known) {
                out.write(body);
            }
        }
    }
}
