// Replacement for the app's tips server, which can't be had here. It answers POST
// /app_daily_tips.php, /app_vip_tips.php, /app_bonus_tips.php and /app_old_tips.php from a tips
// data file, and GET /upload_images/NAME from a folder of images.
// The data file holds one tip a line, its cells split by tabs: the list (daily, vip, bonus or old),
// then the tip's ten fields in the order of FIELDS. Lines starting with # are comments. The file is
// read on every request, so a change to it shows on the app's next fetch.
package tipsserver;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TipsServer {
    /** The ten fields of a tip, each sent as an object of its own, in this order. */
    static final String[] FIELDS = {"id", "tornament", "timee", "home", "away", "h_img", "a_img", "odds", "result", "windes"};
    private static final Pattern TIPS = Pattern.compile("/app_(\\w+)_tips\\.php");

    private final HttpServer server;
    private final File tips;

    public TipsServer(int port, File tips, final File images) throws IOException {
        this.tips = tips;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Matcher list = TIPS.matcher(path);
            File image = new File(images, path.substring(path.lastIndexOf('/') + 1));
            int status = 200;
            byte[] body;
            try {
                if (list.matches()) {
                    body = answer(list.group(1)).getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/upload_images/") && image.isFile()) {
                    body = Files.readAllBytes(image.toPath());
                } else {
                    status = 404;
                    body = "Not found".getBytes(StandardCharsets.UTF_8);
                }
            } catch (IOException | JSONException | RuntimeException e) {
                status = 500;
                body = e.toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The answer to a list's script: {"tbl_client":[...]} with ten objects a tip. */
    String answer(String list) throws IOException, JSONException {
        JSONArray rows = new JSONArray();
        for (String line : Files.readAllLines(tips.toPath(), StandardCharsets.UTF_8)) {
            String[] cells = line.split("\t", -1);
            if (line.startsWith("#") || !cells[0].equals(list)) {
                continue;
            }
            for (int i = 0; i < FIELDS.length; i++) {
                rows.put(new JSONObject().put(FIELDS[i], cells[i + 1]));
            }
        }
        return new JSONObject().put("tbl_client", rows).toString();
    }

    public void stop() {
        server.stop(0);
    }
}
