/*
 * Sends authenticated GET requests through the Jersey client and returns the response body as
 * text. builder stores the Authorization value, getWebResource creates a client for the URL,
 * getResourceBuilder adds the json=js query parameter plus Content-Type and Authorization headers,
 * and getService runs the GET. Each step first resets the JVM-wide default HTTPS socket factory.
 */
package auth;

import com.google.gson.Gson;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.ws.rs.core.MultivaluedMap;

public class UtilitarioJSON {

    private static Gson gson = new Gson();
    private String token = "";

    public static UtilitarioJSON builder(String token) {
        return new UtilitarioJSON(token);
    }

    private UtilitarioJSON(String token) {
        this.token = token;
    }

    /**
     * Returns the body whatever the status code, so an error response comes back as ordinary text.
     */
    public String getService(String url) {

        List<String> listaRespostaGET = new ArrayList<>();
        ClientResponse responseGET = getResourceBuilder(getWebResource(url)).get(ClientResponse.class);

        listaRespostaGET.add(responseGET.getEntity(String.class));
        listaRespostaGET.add(gson.toJson(responseGET.getHeaders()).replace("[", "").replace("]", ""));

        return listaRespostaGET.get(0);
    }

    public WebResource.Builder getResourceBuilder(WebResource webResource) {

        validarCertificados();

        MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
        queryParams.add("json", "js");

        return getWebResource(webResource, queryParams);
    }

    public WebResource.Builder getWebResource(WebResource webResource, MultivaluedMap<String, String> queryParams) {
        // The token is sent exactly as stored, so callers include any scheme prefix themselves, as
        // CloudAuth does with "Bearer ".
        return webResource.queryParams(queryParams).header("Content-Type", "application/json").header("Authorization", getToken());
    }

    /**
     * Replaces the default SSL socket factory for every later HttpsURLConnection in the JVM, not
     * only this client; getService triggers it twice, once per builder step.
     */
    public void validarCertificados() {

        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("SSL");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("\nURL da página: Não foi possível instanciar o contexto SSL. " + e.getMessage());
        }
        try {
            // Default trust managers, so server certificates are verified
            sc.init(null, null, new java.security.SecureRandom());
        } catch (KeyManagementException e) {
            System.out.println("\nURL da página: Não foi possível iniciar a validação dos certificados. " + e.getMessage());
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    }

    public WebResource getWebResource(String urlRest) {
        validarCertificados();

        Client client = Client.create();
        return client.resource(urlRest);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
