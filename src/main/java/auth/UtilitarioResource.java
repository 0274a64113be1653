/*
 * Copies a classpath resource to a file and returns that file's absolute path with the executable
 * flag set. All copies go into one temporary folder, which is created under the class lock on the
 * first call and then reused.
 */
package auth;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UtilitarioResource {

    private static File pasta;

    public static synchronized String ExportResource(String nomeRecurso) throws Exception {
        if (pasta == null) {
            // A new folder that only this user can reach, removed when the program ends
            pasta = Files.createTempDirectory("cloudauth-").toFile();
            pasta.deleteOnExit();
        }
        // Only the resource's last name segment is kept, so resources that share a file name
        // overwrite each other's copy.
        File arquivo = new File(pasta, new File(nomeRecurso).getName());
        try (InputStream entrada = UtilitarioResource.class.getResourceAsStream(nomeRecurso)) {
            if (entrada == null) {
                throw new Exception("Recurso não encontrado: " + nomeRecurso);
            }
            Files.copy(entrada, arquivo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        arquivo.deleteOnExit();
        arquivo.setExecutable(true);
        return arquivo.getAbsolutePath();
    }

}
