/*
 * Drives a headless browser through a web login form to get a bearer access token and, with five
 * arguments, also looks up a license id for a database and entity. The constructor builds one
 * WebDriver. auth fills the user and password fields, presses Enter on the submit button, then
 * polls the browser URL until it carries the token and cuts the token out of it. The five-argument
 * auth passes that token to UtilitarioJSON to fetch the user's access list. Both auth methods quit
 * the driver before returning, so each instance serves a single call.
 */
package auth;

import java.util.ArrayList;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxOptions;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.phantomjs.PhantomJSDriverService;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.ui.WebDriverWait;

public class CloudAuth {

    /**
     * The one browser session used by every method; setDriver creates it only while it is null,
     * and auth quits it.
     */
    private WebDriver driver;
    private static WebDriverWait wait;
    /**
     * Directory prefix for driver executables: null selects the src/main/resources defaults, and
     * any other value is concatenated directly with the executable's file name.
     */
    private String pathDriver = null;

    /**
     * Three arguments (user, password, login URL) print the bearer token; five add database and
     * entity and print the Authorization and User-Access lines. The printed text is also passed to
     * UtilitarioGeral for the clipboard and a file.
     */
    public static void main(String[] args) {

        if (args.length != 3 && args.length != 5) {
            System.out.println("Erro. É obrigatório 3 argumentos. Usuário, senha e url. ");
            System.exit(1);
        }

        // The empty path is non-null, so setDriver would use bare file names, but with true the
        // exported PhantomJS path takes precedence.
        CloudAuth cloudAuth = new CloudAuth("PHANTOM", "", true);
        String key = "";
        if (args.length == 3) {
            key = cloudAuth.auth(args[0], args[1], args[2]);
        } else if (args.length == 5) {
            key = cloudAuth.auth(args[0], args[1], args[2], args[3], args[4]);
        }
        System.out.println(key);

        UtilitarioGeral.saveToClipBoard(key);
        UtilitarioGeral.salvarArquivo(key);

    }

    /**
     * The browser name is matched ignoring case and surrounding spaces, and any unknown name falls
     * back to headless Chrome. Startup failures are printed, not thrown, so the object can exist
     * with a null driver; auth then catches the resulting exception and returns an empty string.
     */
    public CloudAuth(String nomeDriver, String pathDriver, boolean usarDriverProprio) {

        String driverProprioPathExecutavel = "";
        if (usarDriverProprio) {
            try {
                // Both the Linux and Windows executables are extracted, but only the first path is
                // kept; setDriver appends .exe to it off Linux. If the export fails the path stays
                // empty and setDriver uses the pathDriver location instead.
                driverProprioPathExecutavel = UtilitarioResource.ExportResource("/phantomjs");
                UtilitarioResource.ExportResource("/phantomjs.exe");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            setPathDriver(pathDriver);
            if (nomeDriver.trim().toUpperCase().equals("PHANTOM")) {
                setDriver("PHANTOM", driverProprioPathExecutavel);
            } else if (nomeDriver.trim().toUpperCase().equals("CHROME")) {
                setDriver("CHROME", driverProprioPathExecutavel);
            } else if (nomeDriver.trim().toUpperCase().equals("FIREFOX")) {
                setDriver("FIREFOX", driverProprioPathExecutavel);
            } else {
                setDriver("CHROME", driverProprioPathExecutavel);
            }
            // The 20-second implicit wait makes each findElement keep retrying while the login
            // page renders.
            wait = new WebDriverWait(driver, 20);
            driver.manage().timeouts().implicitlyWait(20, TimeUnit.SECONDS);
        } catch (Exception ex) {
            System.out.println("Erro ao iniciar driver " + ex.getMessage());
            if (driver != null) {
                driver.quit();
            }
        }
    }

    /**
     * Returns "Bearer <token>" on success, or an empty string if the page, a field or the token
     * poll fails; the error is printed, not thrown.
     */
    public String auth(String usuario, String senha, String url) {

        System.out.println("usuário -----------------> " + usuario);
        System.out.println("senha -----------------> ********");
        System.out.println("url ----------------> " + url);

        String resultado = "";

        try {
            driver.get(url);
            getElemento(getById("login:iUsuarios")).sendKeys(usuario);
            getElemento(getById("login:senha")).sendKeys(senha);
            resultado = realizarLoginRetornandoToken(getById("login:btAcessar"));
        } catch (Exception ex) {
            System.out.println("Erro ao buscar token " + ex.getMessage());
            if (driver != null) {
                driver.quit();
            }
        }

        if (driver != null) {
            driver.quit();
        }
        return resultado;
    }

    /**
     * Returns two lines, "Authorization: Bearer <token>" and "User-Access: <licenseId>"; with no
     * matching access the second line holds the not-found message. Any exception, including an
     * entry lacking values, database, entity or licenseId, yields an empty string, because
     * resultado is only filled after the loop.
     */
    public String auth(String usuario, String senha, String url, String database, String entidade) {

        String key = "";
        String userAccess = "Não encontrado, verifique o código do database e da entidade";
        String urlUserAccounts = "";
        String resultado = "";

        try {

            // A login URL containing "test" selects the test account service, otherwise
            // production; the urlUserAccounts system property overrides either.
            if (url.contains("test")) {
                urlUserAccounts = "https://useraccounts.test.bethacloud.com.br/user-accounts/v0.1/api/users/@me/access";
            } else {
                urlUserAccounts = "https://useraccounts.cloud.betha.com.br/user-accounts/v0.1/api/users/@me/access";
            }
            urlUserAccounts = System.getProperty("urlUserAccounts", urlUserAccounts);

            driver.get(url);
            getElemento(getById("login:iUsuarios")).sendKeys(usuario);
            getElemento(getById("login:senha")).sendKeys(senha);

            key = realizarLoginRetornandoToken(getById("login:btAcessar"));

            JSONArray listaAcessos = new JSONArray(UtilitarioJSON.builder(key).getService(urlUserAccounts));

            for (int i = 0; i < listaAcessos.length(); i++) {
                JSONObject acesso = listaAcessos.getJSONObject(i);

                JSONObject dataBaseAcesso = acesso.getJSONObject("values");

                // The first entry whose values.database and values.entity both equal the arguments
                // exactly wins. E.g. database "12" and entity "3" match values
                // {"database":"12","entity":"3"} and take that entry's licenseId.
                if ((dataBaseAcesso.getString("database").equals(database)) && (dataBaseAcesso.getString("entity").equals(entidade))) {
                    userAccess = acesso.getString("licenseId");
                    break;
                }
            }

            resultado += "Authorization: ".concat(key).concat(System.getProperty("line.separator"));
            resultado += "User-Access: ".concat(userAccess);

        } catch (Exception ex) {
            System.out.println("Erro ao buscar token e user access " + ex.getMessage());
            if (driver != null) {
                driver.quit();
            }
        }

        if (driver != null) {
            driver.quit();
        }
        return resultado;
    }

    public WebDriver getDriver() {
        return driver;
    }

    /**
     * Does nothing once a driver exists. Each branch points the matching webdriver system property
     * at an executable, choosing the plain file name on Linux and the .exe name elsewhere.
     * Exceptions are printed and rethrown to the constructor.
     */
    public void setDriver(String browser, String driverProprioPath) {

        try {

            if (driver == null) {

                System.out.println("driver ---------------> " + browser);

                switch (browser.trim().toUpperCase()) {
                    case "CHROME":
                        ChromeOptions chromeOptions = new ChromeOptions();
                        chromeOptions.addArguments("--headless");

                        if (System.getProperty("os.name").contains("Linux")) {
                            System.setProperty("webdriver.chrome.driver", (getPathDriver() == null) ? ("src/main/resources/chromedriver") : (getPathDriver().concat("chromedriver")));
                        } else {
                            System.setProperty("webdriver.chrome.driver", (getPathDriver() == null) ? ("src/main/resources/chromedriver.exe") : (getPathDriver().concat("chromedriver.exe")));
                        }

                        driver = new ChromeDriver(chromeOptions);
                        break;
                    case "FIREFOX":

                        FirefoxOptions firefoxOptions = new FirefoxOptions();
                        firefoxOptions.addArguments("--headless");

                        if (System.getProperty("os.name").contains("Linux")) {
                            System.setProperty("webdriver.gecko.driver", (getPathDriver() == null) ? ("src/main/resources/geckodriver") : (getPathDriver().concat("geckodriver")));
                        } else {
                            System.setProperty("webdriver.gecko.driver", (getPathDriver() == null) ? ("src/main/resources/geckodriver.exe") : (getPathDriver().concat("geckodriver.exe")));
                        }

                        driver = new FirefoxDriver(firefoxOptions);

                        break;
                    case "IE":
                        System.setProperty("webdriver.ie.driver", "src/main/resources/IEDriverServerWin32.exe");
                        driver = new InternetExplorerDriver();
                        break;
                    case "PHANTOM":

                        Logger.getLogger(PhantomJSDriverService.class.getName()).setLevel(Level.OFF);

                        DesiredCapabilities desiredCapabilities = DesiredCapabilities.phantomjs();
                        ArrayList<String> args = new ArrayList<String>();

                        args.add("--web-security=false");
                        args.add("--ssl-protocol=any");
                        args.add("--proxy-type=none");
                        args.add("--script-language=java");
                        args.add("--webdriver-loglevel=NONE");

                        desiredCapabilities.setCapability(PhantomJSDriverService.PHANTOMJS_CLI_ARGS, args);
                        desiredCapabilities.setCapability("takesScreenshot", true);
                        desiredCapabilities.setJavascriptEnabled(true);

                        String userAgent = "Mozilla/5.0 (Windows NT 6.1; Win64;x64; rv:16.0) Gecko/20121026 Firefox/16.0";
                        desiredCapabilities.setCapability("phantomjs.page.settings.userAgent", userAgent);

                        // Precedence: a non-empty driverProprioPath, else pathDriver plus
                        // "phantomjs", else the resources default; off Linux ".exe" is then
                        // appended. E.g. pathDriver "drivers/" with an empty driverProprioPath on
                        // Windows gives "drivers/phantomjs.exe".
                        String phantomExecutavelPath = (getPathDriver() == null) ? ("src/main/resources/phantomjs") : (getPathDriver().concat("phantomjs"));

                        if (!driverProprioPath.trim().isEmpty()) {
                            phantomExecutavelPath = driverProprioPath;
                        }

                        if (!System.getProperty("os.name").contains("Linux")) {
                            phantomExecutavelPath += ".exe";
                        }

                        desiredCapabilities.setCapability("phantomjs.binary.path", phantomExecutavelPath);
                        driver = new PhantomJSDriver(desiredCapabilities);
                        break;
                    default:
                        System.setProperty("webdriver.chrome.driver", (getPathDriver() == null) ? ("src/main/resources/chromedriver.exe") : (getPathDriver().concat("chromedriver.exe")));
                        driver = new ChromeDriver();
                        break;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public WebElement getElemento(By by) {
        return driver.findElement(by);
    }

    public By getById(String id) {
        return By.id(id);
    }

    /**
     * Reads the token from the page's angular injector instead of the URL; a null script result
     * gives just "Bearer ".
     */
    public String getAuthorization() {
        return ("Bearer ").concat(executarJavaScriptComRetorno("return angular.element(document.body).injector().get('AuthenticationContext').getAccessToken()"));
    }

    public String executarJavaScriptComRetorno(String script) {
        JavascriptExecutor js = (JavascriptExecutor) driver;
        return Optional.ofNullable(js.executeScript(script)).orElse("").toString();
    }

    /**
     * Presses Enter on the element, then checks the URL at most 60 times, sleeping one second
     * after each miss, so the redirect has about a minute. Throws IllegalStateException if the
     * token never appears, which auth's catch turns into an empty result.
     */
    private String realizarLoginRetornandoToken(By by) throws InterruptedException {
        WebElement elemento = getElemento(by);
        String urlAtual = "";
        elemento.sendKeys(Keys.ENTER);
        // Polls the current URL until it carries the access token
        for (int i = 0; i < 60; i++) {
            urlAtual = getUrlAtual();
            if (urlAtual.contains("access_token")) {
                // Pushing the counter past 60 ends the loop without another sleep.
                i = 100;
            } else {
                Thread.sleep(1000);
            }
        }
        if (!urlAtual.contains("access_token")) {
            throw new IllegalStateException("Token de acesso não encontrado");
        }

        // Takes the text between the first '=' and the next '&'. For a URL ending
        // "#access_token=abc123&token_type=bearer" the result is "Bearer abc123".
        return "Bearer " + getTextoEntreCaracteresEspeciais(urlAtual, "=", "&");
    }

    /**
     * Returns the text after the first caracterInicial up to the next caracterFinal, or to the end
     * when caracterFinal is blank or not found, and null when caracterInicial is absent. E.g.
     * ("a=1&b", "=", "&") gives "1", and ("a=1", "=", "&") also gives "1" through the end-of-text
     * branch.
     */
    public String getTextoEntreCaracteresEspeciais(String texto, String caracterInicial, String caracterFinal) {

        int beginIndex = texto.indexOf(caracterInicial);
        int endIndex = texto.indexOf(caracterFinal, beginIndex + caracterInicial.length());
        String textoObtido = null;

        if (beginIndex >= 0) {

            if (caracterFinal.trim().isEmpty() || endIndex < 0) {
                textoObtido = texto.substring(beginIndex + caracterInicial.length());
            } else {
                textoObtido = texto.substring(beginIndex + caracterInicial.length(), endIndex);
            }
        }

        return textoObtido;

    }

    /**
     * Returns an empty string on any driver error, so the polling loop keeps waiting instead of
     * aborting.
     */
    public String getUrlAtual() {
        try {
            return getDriver().getCurrentUrl();
        } catch (Exception e) {
        }
        return "";
    }

    public String getPathDriver() {
        return pathDriver;
    }

    public void setPathDriver(String pathDriver) {
        this.pathDriver = pathDriver;
    }

}
