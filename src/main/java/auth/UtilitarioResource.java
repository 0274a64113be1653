package auth;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UtilitarioResource {

    private static final File PASTA = new File(System.getProperty("java.io.tmpdir"), "cloudauth-" + System.getProperty("user.name"));

    public static String ExportResource(String nomeRecurso) throws Exception {
        File arquivo = new File(PASTA, new File(nomeRecurso).getName());
        try (InputStream entrada = UtilitarioResource.class.getResourceAsStream(nomeRecurso)) {
            if (entrada == null) {
                throw new Exception("Recurso não encontrado: " + nomeRecurso);
            }
            PASTA.mkdirs();
            Files.copy(entrada, arquivo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        arquivo.setExecutable(true);
        return arquivo.getAbsolutePath();
    }

}
