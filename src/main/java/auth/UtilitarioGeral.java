/*
 * Two static helpers pass text out of the program: one puts it on the system clipboard and the
 * other writes it to cloudauth.txt in the working directory. Both print any failure to standard
 * output instead of throwing.
 */
package auth;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UtilitarioGeral {

    private static final String NOME_ARQUIVO = "cloudauth.txt";

    public static void saveToClipBoard(String texto) {
        try {
            StringSelection selecao = new StringSelection(texto);
            // Throwable is caught so that Errors from the AWT toolkit also end in a message.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selecao, selecao);
        } catch (Throwable e) {
            System.out.println("Não foi possível copiar para a área de transferência (" + e.getClass().getSimpleName() + ")");
        }
    }

    public static void salvarArquivo(String texto) {
        try {
            // Each call replaces the whole file with UTF-8 bytes, and a null texto ends in the
            // printed error.
            Files.write(new File(NOME_ARQUIVO).toPath(), texto.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.out.println("Erro ao salvar arquivo " + e.getMessage());
        }
    }

}
