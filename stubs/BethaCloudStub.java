// Stand-in for the Betha Cloud login page, the app it redirects to, and the user-accounts API
// (.../user-accounts/v0.1/api/users/@me/access). Users and their accesses come from stubs/usuarios.txt.
// Start it from the project's root: java stubs/BethaCloudStub.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BethaCloudStub {

    static final Map<String, String[]> usuarios = new ConcurrentHashMap<>();
    static final Map<String, String[]> tokens = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        for (String linha : Files.readAllLines(Paths.get("stubs/usuarios.txt"))) {
            if (!linha.isBlank() && !linha.startsWith("#")) {
                String[] campos = linha.trim().split("\\s+");
                usuarios.put(campos[0], campos);
            }
        }
        String angular = new String(Files.readAllBytes(Paths.get("stubs/node_modules/angular/angular.min.js")), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/login", BethaCloudStub::login);
        server.createContext("/app", t -> responder(t, 200, "text/html", "<html><body ng-app=\"app\"><p>{{'Logado'}}</p>"
                + "<script src=\"/angular.min.js\"></script><script>angular.module('app', []).service('AuthenticationContext', function () {"
                + "this.getAccessToken = function () { var m = /access_token=([^&]*)/.exec(window.location.hash); return m && m[1]; }; });"
                + "</script></body></html>"));
        server.createContext("/angular.min.js", t -> responder(t, 200, "application/javascript", angular));
        server.createContext("/user-accounts/v0.1/api/users/@me/access", BethaCloudStub::acessos);
        server.start();
        System.out.println("Stand-in em http://127.0.0.1:" + args[0] + "/login");
    }

    static void login(HttpExchange t) throws java.io.IOException {
        String mensagem = "";
        if (t.getRequestMethod().equals("POST")) {
            Map<String, String> form = new java.util.HashMap<>();
            for (String par : new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = par.split("=", 2);
                if (kv.length == 2) {
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            String[] usuario = usuarios.get(form.getOrDefault("usuario", ""));
            if (usuario != null && usuario[1].equals(form.get("senha"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, usuario);
                // The page moves on to the app 3 seconds later, with the token in the URL, as a slow login would
                responder(t, 200, "text/html", "<html><body><script>setTimeout(function () { location.href = '/app#access_token="
                        + token + "&token_type=bearer&expires_in=3600'; }, 3000);</script></body></html>");
                return;
            }
            mensagem = "<p>Usuário ou senha inválidos</p>";
        }
        responder(t, 200, "text/html", "<html><body><form method=\"post\" action=\"/login\">" + mensagem
                + "<input id=\"login:iUsuarios\" name=\"usuario\"><input id=\"login:senha\" name=\"senha\" type=\"password\">"
                + "<input id=\"login:btAcessar\" type=\"submit\" value=\"Acessar\"></form></body></html>");
    }

    static void acessos(HttpExchange t) throws java.io.IOException {
        String autorizacao = String.valueOf(t.getRequestHeaders().getFirst("Authorization"));
        String[] campos = autorizacao.startsWith("Bearer ") ? tokens.get(autorizacao.substring(7)) : null;
        if (campos == null) {
            responder(t, 401, "application/json", "{\"message\":\"Unauthorized\"}");
            return;
        }
        StringBuilder json = new StringBuilder("[");
        for (int i = 2; i < campos.length; i++) {
            String[] acesso = campos[i].split(":");
            json.append(i > 2 ? "," : "").append("{\"licenseId\":\"").append(acesso[0]).append("\",\"values\":{\"database\":\"")
                    .append(acesso[1]).append("\",\"entity\":\"").append(acesso[2]).append("\"}}");
        }
        responder(t, 200, "application/json", json.append("]").toString());
    }

    static void responder(HttpExchange t, int status, String tipo, String corpo) throws java.io.IOException {
        byte[] bytes = corpo.getBytes(StandardCharsets.UTF_8);
        t.getResponseHeaders().add("Content-Type", tipo + "; charset=utf-8");
        t.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        t.getResponseBody().write(bytes);
        t.close();
    }
}
