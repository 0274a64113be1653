/*
 * Runs CloudAuth against a local HTTP server that is started from stubs/BethaCloudStub.java in a
 * child JVM, and skips the whole class on machines other than x86-64. Class setup picks a free
 * port, waits until the server reports it is up, and points urlUserAccounts at the server's access
 * endpoint. The tests then log in through the server's form and check what CloudAuth returns or
 * saves.
 */
package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.openqa.selenium.Keys;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public class CloudAuthTest {

    private static Process standIn;
    private static String login;
    private static String acessos;

    @BeforeClass
    public static void iniciarStandIn() throws Exception {
        // When this check is false, Assume makes JUnit skip the class instead of failing it.
        Assume.assumeTrue("PhantomJS 2.1.1 runs on x86-64 only", System.getProperty("os.arch").matches("amd64|x86_64"));
        int porta;
        // Port 0 asks the OS for a free port, which is read and then released so the child server
        // can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            porta = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The java launcher runs the .java source directly. Its relative path needs the project
        // root as the working directory, and stderr is merged into the stream read below.
        standIn = new ProcessBuilder(java, "stubs/BethaCloudStub.java", String.valueOf(porta)).redirectErrorStream(true).start();
        // This waits for one output line. The server prints its address only after server.start(),
        // but an error merged from stderr also ends the wait, and a child that exits first gives
        // null.
        new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        login = "http://127.0.0.1:" + porta + "/login";
        acessos = "http://127.0.0.1:" + porta + "/user-accounts/v0.1/api/users/@me/access";
        System.setProperty("urlUserAccounts", acessos);
    }

    @AfterClass
    public static void pararStandIn() {
        // This is null when setup stopped early, for example at the architecture assumption.
        if (standIn != null) {
            standIn.destroy();
        }
    }

    @Test
    public void mainSalvaTokenEmitidoPeloLogin() throws Exception {
        CloudAuth.main(new String[] {"joao", "segredo123", login});
        String token = new String(Files.readAllBytes(new File("cloudauth.txt").toPath()), "UTF-8");
        assertTrue(token, token.matches("Bearer \\w+"));
        // The saved token must work as an Authorization header, because the access endpoint
        // answers only for tokens the server issued.
        assertTrue(UtilitarioJSON.builder(token).getService(acessos).contains("\"licenseId\":\"1001\""));
    }

    @Test
    public void authRetornaUserAccessDoDatabaseEEntidade() {
        String resultado = new CloudAuth("PHANTOM", "", true).auth("joao", "segredo123", login, "52", "2");
        assertTrue(resultado, resultado.matches("Authorization: Bearer \\w+\\R+User-Access: 1002"));
        // Codes with no matching access give the not-found text in place of a licence ID.
        resultado = new CloudAuth("PHANTOM", "", true).auth("joao", "segredo123", login, "10", "3");
        assertTrue(resultado, resultado.endsWith("User-Access: Não encontrado, verifique o código do database e da entidade"));
    }

    @Test
    public void driverQueNaoIniciaNaoDerrubaOAuth() {
        assertEquals("", new CloudAuth("CHROME", "/nao/existe/", false).auth("joao", "segredo123", login));
    }

    @Test
    public void getAuthorizationLeTokenDaApp() {
        CloudAuth cloudAuth = new CloudAuth("PHANTOM", "", true);
        try {
            cloudAuth.getDriver().get(login);
            cloudAuth.getElemento(cloudAuth.getById("login:iUsuarios")).sendKeys("maria");
            cloudAuth.getElemento(cloudAuth.getById("login:senha")).sendKeys("senha456");
            cloudAuth.getElemento(cloudAuth.getById("login:btAcessar")).sendKeys(Keys.ENTER);
            // The login page moves on to the app only after three seconds, so this waits up to 20
            // seconds for access_token to appear in the URL.
            new WebDriverWait(cloudAuth.getDriver(), 20).until(ExpectedConditions.urlContains("access_token"));
            String token = cloudAuth.getTextoEntreCaracteresEspeciais(cloudAuth.getUrlAtual(), "access_token=", "&");
            assertEquals("Bearer " + token, cloudAuth.getAuthorization());
        } finally {
            cloudAuth.getDriver().quit();
        }
    }

    @Test
    public void getTextoEntreCaracteresEspeciais() {
        CloudAuth cloudAuth = new CloudAuth("PHANTOM", "", true);
        cloudAuth.getDriver().quit();
        assertEquals("abc", cloudAuth.getTextoEntreCaracteresEspeciais("x=abc&y=1", "=", "&"));
        // With no closing delimiter in the text, everything after the opening one is returned:
        // "x=abc&y=1" with "=" and " " gives "abc&y=1".
        assertEquals("abc&y=1", cloudAuth.getTextoEntreCaracteresEspeciais("x=abc&y=1", "=", " "));
        assertNull(cloudAuth.getTextoEntreCaracteresEspeciais("abc&y", "=", "&"));
    }
}
